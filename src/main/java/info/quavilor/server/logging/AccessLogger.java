/*
 * Records each finished request as an access log entry. It fills a new object of the access log
 * bucket's class with the status, byte counts, server, time, method, URL, origin, first query
 * values, client IP and latency. It then inserts the entry through the injected CRUD as the root
 * user.
 */
package info.quavilor.server.logging;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.types.data.OAccessLog;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.RateLimitingService;
import info.quavilor.util.CIDRUtils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.MultiMap;

public class AccessLogger implements RequestLog {

    private final CIDRUtils[] trustedProxies;

    private CRUD logCrud;
    private final Schema schema;

    @Inject
    public AccessLogger(CRUD logCrud, Schema schema,  QuavilorConfiguration configuration) {
        this.logCrud = logCrud;
        this.schema = schema;
        this.trustedProxies = configuration.trustedProxies();
    }

    @Override
    public void log(Request request, Response response) {
        try {
            OAccessLog logEntry = (OAccessLog) schema.getClass(Bucket.ACCESS_LOG).newInstance();
            logEntry.setStatus(response.getCommittedMetaData().getStatus());
            logEntry.setDownload(response.getHttpChannel().getBytesWritten());
            logEntry.setUpload(request.getContentRead());
            logEntry.setServer(request.getServerName());

            // The request timestamp is in milliseconds, and dividing by 1000 drops the sub-second
            // part. So 1700000000750 ms becomes 1700000000 s, read as UTC.
            logEntry.setDate(LocalDateTime.ofEpochSecond(request.getTimeStamp() / 1000, 0, ZoneOffset.UTC));

            logEntry.setMethod(request.getMethod());
            logEntry.setUrl(request.getHttpURI().getPathQuery());
            logEntry.setOrigin(request.getHeader("Origin"));
            logEntry.setQuery(parseQuery(request.getQueryParameters()));

            // Resolved by RateLimitingService from the request and the configured proxy ranges.
            String addr = RateLimitingService.getClientIP(request, trustedProxies);
            logEntry.setIp(addr);

            long now = System.currentTimeMillis();
            // Latency runs from the request timestamp to the moment of logging, in milliseconds,
            // cast to int.
            logEntry.setLatency((int) (now - request.getTimeStamp()));

            logCrud.insert(logEntry.getRef(), logEntry, UserInfo.ROOT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns null when there are no parameters. Otherwise it keeps only the first value of each
     * parameter, so a=1&a=2 is stored as a: "1", and parameters with no values are left out.
     */
    private JsonObject parseQuery(MultiMap<String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }

        JsonObject query = new JsonObject();

        parameters.forEach((param, values) -> {
            if (values != null && !values.isEmpty()) {
                query.addProperty(param, values.get(0));
            }
        });

        return query;
    }
}
