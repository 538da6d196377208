/*
 * Base for listeners that receive a streamed origin response. Subclasses decide whether to store
 * content, open their output in initContent and receive chunks in onContent. This class classifies
 * status codes and maps a finished exchange to a RestException.
 */
package info.quavilor.server.asset;

import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;

import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Util class with basic status code checks and util functions
 */
public abstract class AssetStreamAdapter implements Response.CompleteListener {

    /**
     * Any status of 400 or more counts as an error, since the server check has no upper bound.
     * Statuses 1xx to 3xx and 0 do not count.
     */
    public static boolean isError(int statusCode) {
        return isServerErrorStatus(statusCode) || isClientErrorStatus(statusCode);
    }

    public static boolean isClientErrorStatus(int statusCode) {
        return (statusCode >= 400 && statusCode < 500);
    }

    public static boolean isServerErrorStatus(int statusCode) {
        return (statusCode >= 500);
    }

    static boolean isClientErrorStatus(Response response) {
        return isClientErrorStatus(response.getStatus());
    }

    static boolean isServerErrorStatus(Response response) {
        return isServerErrorStatus(response.getStatus());
    }

    public abstract boolean shouldHandleContent(Response response);

    public abstract void onContent(Response response, List<ByteBuffer> content);

    public abstract void initContent(Response response, final AssetOriginMetadata originMetadata);

    /**
     * Example: status 503 with reason Service Unavailable and a non-Rest failure yields BadRequest
     * "Origin returned error status 503: Service Unavailable". A status of 0 or less falls through
     * to the generic message.
     */
    RestException getFailure(Result result) {
        if (result.getFailure() instanceof RestException) {
            return (RestException) result.getFailure();
        } else if (result.getResponse().getStatus() == HttpStatus.NOT_FOUND_404) {
            return new NotFound("Origin returned error status 404");
        } else if (result.getResponse().getStatus() > 0) {
            return new BadRequest("Origin returned error status " + result.getResponse().getStatus() + ": " + result.getResponse().getReason(), result.getFailure());
        }
        return new BadRequest("Failed to load resource", result.getFailure());
    }
}
