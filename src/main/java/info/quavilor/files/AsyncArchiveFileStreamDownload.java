/*
 * Streams a set of files to the client as one compressed archive without knowing its total size.
 * The archive writer feeds a compressor that writes into an in-memory byte array. After every step
 * of onWrite those bytes are flushed to the response and the array is reset. onWrite acts as a
 * state machine: with no current file it opens the next entry or finishes the archive; with one it
 * copies a buffer of file data or closes the entry.
 */
package info.quavilor.files;

import info.quavilor.common.error.ArchiveInvalid;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.eclipse.jetty.io.ByteBufferPool;

public class AsyncArchiveFileStreamDownload extends AsyncDownloadListener {
    private final ByteArrayOutputStream byteArrayStream;
    private final ArchiveOutputStream outputStream;
    private final Iterator<QuavilorFile> iterator;
    private final FileArchives fileArchives;
    private final ArchiveType type;
    private QuavilorFile current;

    public AsyncArchiveFileStreamDownload(Request request, Response response, int downloadBufferSize, Stream<QuavilorFile> fileStream, ArchiveType type, ByteBufferPool byteBufferPool) throws IOException, ArchiveInvalid {
        // A content length of -1 makes the base class size the buffer to downloadBufferSize.
        super(request, response, downloadBufferSize, -1, byteBufferPool);
        iterator = fileStream.iterator();
        this.type = type;

        fileArchives = new FileArchives();
        try {
            // The chain is archive → compressor → byteArrayStream, so closing outputStream also
            // flushes the compressor's tail into the array.
            byteArrayStream = new ByteArrayOutputStream(buffer.capacity());
            OutputStream compress = fileArchives.compress(type, byteArrayStream);
            outputStream = fileArchives.archive(type, compress);
        } catch (CompressorException e) {
            throw new ArchiveInvalid("Could not create " + type.getCompression().get() + " compressed archive", e);
        } catch (ArchiveException e) {
            throw new ArchiveInvalid("Could not create " + type.getArchiving() + " archive", e);
        }
    }

    @Override
    public boolean onWrite() throws IOException {
        if (null == current) {
            if (!iterator.hasNext()) {
                // Closing the archive writes its trailing data, which is sent before the pooled
                // buffer is released and true ends the async request.
                outputStream.close();
                write(byteArrayStream);

                byteBufferPool.release(buffer);
                return true;
            }

            current = iterator.next();
            outputStream.putArchiveEntry(fileArchives.createArchiveEntry(type, current));
            // Sends whatever bytes the entry header produced, then returns so the next call starts
            // copying data.
            write(byteArrayStream);
            return false;
        }

        // The buffer starts flipped and empty, so the first data call for each file refills it
        // from the file's stream.
        if (!buffer.hasRemaining()) {
            buffer.clear();
            // At end of stream the read adds nothing, the buffer stays empty, and the else branch
            // below closes the entry.
            current.getReadableStream().read(buffer);
            buffer.flip();
        }

        if (buffer.hasRemaining()) {
            outputStream.write(buffer.array(), buffer.position(), buffer.remaining());
            // Marking the buffer as consumed makes the next call refill it.
            buffer.position(buffer.limit());
            write(byteArrayStream);
        } else {
            current.getReadableStream().close();
            outputStream.closeArchiveEntry();
            current = null;
            // With current null again, the next call moves on to the following file or ends the
            // archive.
            write(byteArrayStream);
        }

        return false;
    }

    @Override
    public void onDownloadError(Throwable t) {
        // The open file stream and the archive are both closed. Close failures are attached to t
        // as suppressed exceptions, and the buffer goes back to the pool either way.
        t.printStackTrace();
        if (current != null) {
            try {
                current.getReadableStream().close();
            } catch (IOException e) {
                t.addSuppressed(e);
            }
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            t.addSuppressed(e);
        } finally {
            byteBufferPool.release(buffer);
        }
    }
}
