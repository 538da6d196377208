/*
 * Copies an origin response onto a waiting client response, in the order the HTTP client calls it:
 * onHeaders sets the status and any redirect target, initContent sets the body headers and opens
 * the client output stream, onContent writes each chunk, and onComplete flushes and settles the
 * future. The future also acts as a shared stop flag: once it is done, every later callback
 * returns without touching the client. The out field is shared state between the callbacks, and
 * only initContent sets it.
 */
package info.quavilor.server.asset;

import info.quavilor.server.services.FileService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Passes an origin response on to the waiting client: status and redirect target when the headers
 * arrive, then the body as it streams in. Error statuses are not passed on; the future fails with
 * the matching RestException instead, so the caller can answer the client itself.
 */
public class AssetClientStreamAdapter extends AssetStreamAdapter implements Response.HeadersListener {

    private final info.quavilor.rest.Response clientResponse;
    private final CompletableFuture<AssetClientStreamResult> future;
    /**
     * Stays null for error and redirect responses, and when getOutputStream failed; onContent then
     * drops all content.
     */
    private OutputStream out;

    public AssetClientStreamAdapter(info.quavilor.rest.Response clientResponse, CompletableFuture<AssetClientStreamResult> future) {
        this.clientResponse = clientResponse;
        this.future = future;
    }

    @Override
    public void onHeaders(Response response) {
        int status = response.getStatus();
        // The client status is left unset here; onComplete later fails the future for the same
        // status.
        if (isError(status)) {
            return;
        }
        clientResponse.setStatus(status);
        // Only redirects get a Location header; their body is never streamed because
        // shouldHandleContent rejects them.
        if (FileService.isRedirect(status)) {
            clientResponse.setHeader(HttpHeader.LOCATION.asString(), response.getHeaders().get(HttpHeader.LOCATION));
        }
    }

    @Override
    public boolean shouldHandleContent(Response response) {
        return !isError(response.getStatus()) && !FileService.isRedirect(response.getStatus());
    }

    @Override
    public void initContent(Response response, AssetOriginMetadata originMetadata) {
        // The isDone check skips responses whose future already failed or completed.
        if (!shouldHandleContent(response) || future.isDone()) {
            return;
        }
        if (originMetadata.getMediaType() != null) {
            clientResponse.setContentType(originMetadata.getMediaType().toString());
        }
        // The body is passed on undecoded, so the client has to decode it.
        if (originMetadata.isGzip()) {
            clientResponse.setHeader(HttpHeader.CONTENT_ENCODING.asString(), "gzip");
        }
        // -1 marks an unknown length, and then no length is set here.
        if (originMetadata.getContentLength() >= 0) {
            clientResponse.setContentLengthLong(originMetadata.getContentLength());
        }
        try {
            out = clientResponse.getOutputStream();
        } catch (IOException e) {
            future.completeExceptionally(e);
        }
    }

    @Override
    public void onContent(Response response, List<ByteBuffer> content) {
        if (out == null || future.isDone()) {
            return;
        }
        try {
            for (ByteBuffer buffer : content) {
                // Array-backed buffers are written straight from their backing array, starting at
                // arrayOffset plus position; other buffers are copied through a duplicate so the
                // original buffer's position does not move.
                if (buffer.hasArray()) {
                    out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                } else {
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.duplicate().get(bytes);
                    out.write(bytes);
                }
            }
        } catch (IOException e) {
            // The client went away; the storage stream continues independently.
            future.completeExceptionally(e);
        }
    }

    @Override
    public void onComplete(Result result) {
        if (future.isDone()) {
            return;
        }
        // A failed exchange or an error status fails the future without flushing.
        if (result.isFailed() || isError(result.getResponse().getStatus())) {
            future.completeExceptionally(getFailure(result));
            return;
        }
        try {
            if (out != null) {
                out.flush();
            }
            // Success is reported only after the flush has worked.
            future.complete(new AssetClientStreamResult());
        } catch (IOException e) {
            future.completeExceptionally(e);
        }
    }
}
