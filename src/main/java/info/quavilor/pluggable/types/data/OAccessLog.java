package info.quavilor.pluggable.types.data;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;

/**
 * An entry of the request log
 */
public interface OAccessLog extends OObject {

    default LocalDateTime getDate() {
        return (LocalDateTime) getValue("date");
    }

    default void setDate(LocalDateTime date) {
        setValue("date", date);
    }

    default void setStatus(int status) {
        setValue("status", status);
    }

    default void setMethod(String method) {
        setValue("method", method);
    }

    default void setUrl(String url) {
        setValue("url", url);
    }

    default void setOrigin(String origin) {
        setValue("origin", origin);
    }

    default void setQuery(JsonObject query) {
        setValue("query", query);
    }

    default void setIp(String ip) {
        setValue("ip", ip);
    }

    default void setServer(String server) {
        setValue("server", server);
    }

    /**
     * @param upload the number of bytes read from the request
     */
    default void setUpload(long upload) {
        setValue("upload", (int) upload);
    }

    /**
     * @param download the number of bytes written to the response
     */
    default void setDownload(long download) {
        setValue("download", (int) download);
    }

    /**
     * @param latency the processing time in milliseconds
     */
    default void setLatency(int latency) {
        setValue("latency", latency);
    }
}
