/*
 * Base for upload handlers that read a request body into a buffer sized from the declared content
 * length and the configured upload limit.
 */
package info.quavilor.files;

import info.quavilor.rest.Request;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.server.HttpInput;

public abstract class AsyncUploadListener {
    protected final ByteBuffer buffer;
    private final HttpInput input;


    public AsyncUploadListener(Request request, int uploadBufferSize) throws IOException {
        final long contentLength = request.getContentLengthLong();
        // The buffer is allocated on the heap rather than taken from a pool, and flipping leaves
        // it empty before the first read.
        this.buffer = ByteBuffer.allocate(calculateBufferSize(uploadBufferSize, contentLength));
        this.buffer.flip();
        this.input = (HttpInput) request.getInputStream();
    }

    protected abstract boolean onRead() throws IOException;

    protected abstract void onUploadError(Throwable t);

    private int calculateBufferSize(int maxDownloadSize, long contentLength) {
        // getContentLengthLong gives -1 when the length is unknown, and then the full upload
        // buffer size is used.
        if (contentLength > -1) {
            return (int) Math.min(maxDownloadSize, contentLength);
        }
        return maxDownloadSize;
    }
}
