/*
 * Copies one file to the response in buffer-sized chunks through the async download base. Each
 * onWrite refills the buffer from the file channel when it is drained and writes it out. An empty
 * read means the end, when the channel is closed and the buffer is returned to the pool.
 */
package info.quavilor.files;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jetty.io.ByteBufferPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncFileDownload extends AsyncDownloadListener {
    private final ReadableByteChannel source;
    private static final Logger LOG = LoggerFactory.getLogger(AsyncFileDownload.class);

    public AsyncFileDownload(Request request, Response response, QuavilorFile source, int downloadBufferSize, ByteBufferPool byteBufferPool) throws IOException {
        // The file's content length caps the buffer size, so small files do not take a full-size
        // buffer.
        super(request, response, downloadBufferSize, source.getContentLength(), byteBufferPool);

        this.source = source.getReadableStream();
    }

    @Override
    public boolean onWrite() throws IOException {
        if (!buffer.hasRemaining()) {
            buffer.clear();
            // A read at end of stream adds nothing, so the buffer stays empty and the else branch
            // finishes.
            source.read(buffer);
            buffer.flip();
        }

        if (buffer.hasRemaining()) {
            write(buffer);
        } else {
            source.close();
            byteBufferPool.release(buffer);
            return true;
        }

        return false;
    }

    @Override
    public void onDownloadError(Throwable t) {
        try {
            // The channel is closed and the buffer released even on error. A close failure is
            // added to t as suppressed before t is logged.
            source.close();
        } catch (IOException e) {
            t.addSuppressed(e);
        } finally {
            byteBufferPool.release(buffer);
        }
        LOG.warn("File download stream closed with exception:", t);
    }



}
