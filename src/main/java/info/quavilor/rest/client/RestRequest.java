/*
 * Jetty request bound to a RestClient. Setting content that is an EntityContent serialises it
 * first with the client's converter service. send(Class) buffers the whole response and then
 * completes a CompletableFuture: failed for transport errors, non-2xx statuses or conversion
 * errors, otherwise with the body as a String or converted to the requested type.
 */
package info.quavilor.rest.client;

import info.quavilor.rest.error.RestException;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.HttpConversation;
import org.eclipse.jetty.client.HttpRequest;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;

/**
 * A request of a {@link RestClient}. {@link EntityContent} bodies are serialised with the client's
 * converter service, and {@link #send(Class)} converts the response body.
 */
public class RestRequest extends HttpRequest {

    /**
     * Kept typed as RestClient so the converter service can be reached from this request.
     */
    private final RestClient client;

    protected RestRequest(RestClient client, HttpConversation conversation, URI uri) {
        super(client, conversation, uri);
        this.client = client;
    }

    @Override
    public Request content(ContentProvider content, String contentType) {
        // The entity is serialised here, before the provider is handed to Jetty.
        if (content instanceof EntityContent) {
            ((EntityContent<?>) content).serialize(client.getConverterService());
        }
        return super.content(content, contentType);
    }

    /**
     * Sends the request and converts the buffered response body to the given type. A status
     * outside 2xx fails the future with a remote RestException carrying that status.
     */
    public <T> CompletableFuture<RestResponse<T>> send(Class<T> type) {
        CompletableFuture<RestResponse<T>> future = new CompletableFuture<>();
        send(new BufferingResponseListener() {
            @Override
            public void onComplete(Result result) {
                // Transport failures reach the caller as the raw failure, not as a RestException.
                if (result.isFailed()) {
                    future.completeExceptionally(result.getFailure());
                    return;
                }
                int status = result.getResponse().getStatus();
                String content = getContentAsString();
                try {
                    // For example, a 404 fails the future with a RestException whose message is
                    // the method, URI, "answered 404", the reason phrase and the body text.
                    if (status < 200 || status >= 300) {
                        RestException error = new RestException(status, getMethod() + " " + getURI() + " answered "
                                + status + " " + result.getResponse().getReason() + ": " + content);
                        error.setRemote(true);
                        future.completeExceptionally(error);
                    } else if (type == String.class) {
                        future.complete(new RestResponse<>(type.cast(content)));
                    } else {
                        // getMediaType is the response's content type; a response without one is
                        // read as JSON.
                        MediaType mediaType = getMediaType() == null ? null : MediaType.parse(getMediaType());
                        T entity = client.getConverterService().toObject(
                                mediaType == null ? MediaType.application("json") : mediaType, type, content);
                        future.complete(new RestResponse<>(entity));
                    }
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                }
            }
        });
        return future;
    }
}
