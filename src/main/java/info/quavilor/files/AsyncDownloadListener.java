/*
 * Base for asynchronous downloads driven by the servlet WriteListener callbacks. The constructor
 * starts async mode, takes a buffer from a Jetty pool and registers itself on the response output.
 * The container then calls onWritePossible, which keeps calling the subclass's onWrite while the
 * output accepts data. The subclass releases the buffer when it finishes or fails.
 */
package info.quavilor.files;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.AsyncContext;
import javax.servlet.WriteListener;

import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.HttpOutput;

public abstract class AsyncDownloadListener implements WriteListener {
    protected final ByteBuffer buffer;
    protected final ByteBufferPool byteBufferPool;
    private final AsyncContext async;
    private final HttpOutput output;

    public AsyncDownloadListener(Request request, Response response, int downloadBufferSize, long contentLength, ByteBufferPool byteBufferPool) throws IOException {
        final AsyncContext async = request.startAsync();
        // A timeout of zero disables the async timeout, so long downloads are not cut off.
        async.setTimeout(0);
        this.async = async;
        this.byteBufferPool = byteBufferPool;
        this.buffer = byteBufferPool.acquire(calculateBufferSize(downloadBufferSize, contentLength), false);
        // Flipping leaves the buffer with nothing remaining, which subclasses read as "refill from
        // the source".
        this.buffer.flip();
        this.output = (HttpOutput) response.getOutputStream();
        response.getOutputStream().setWriteListener(this);
    }

    @Override
    public final void onWritePossible() throws IOException {
        // When isReady turns false the loop exits, and the container calls onWritePossible again
        // once writing can go on.
        while (output.isReady()) {
            if (onWrite()) {
                // complete is called once, when onWrite reports that all data is written.
                async.complete();
                break;
            }
        }
    }

    @Override
    public final void onError(Throwable t) {
        onDownloadError(t);
        async.complete();
    }

    protected abstract boolean onWrite() throws IOException;

    protected abstract void onDownloadError(Throwable t);

    protected void write(ByteBuffer buffer) throws IOException {
        output.write(buffer);
    }

    protected void write(ByteArrayOutputStream outputStream) throws IOException {
        outputStream.writeTo(output);
        // Resetting after each transfer stops the same bytes from being sent twice.
        outputStream.reset();
    }

    /**
     * The size is capped by a known content length: max 65536 with length 1000 gives 1000, and -1
     * (unknown) gives 65536.
     */
    public static int calculateBufferSize(int maxDownloadSize, long contentLength) {
        if (contentLength > -1) {
            return (int) Math.min(maxDownloadSize, contentLength);
        }
        return maxDownloadSize;
    }

}
