/*
 * Reads an uploaded archive straight from the request body. The constructor chains the request
 * stream through decompression and unarchiving for the given ArchiveType, and any failure becomes
 * ArchiveInvalid. Callers walk the entries with the iterator and read each entry's bytes through
 * getInputStream or getChannel after next has moved to that entry. Entry position is kept in the
 * instance fields, so every iterator shares it.
 */
package info.quavilor.files;

import info.quavilor.common.error.ArchiveInvalid;
import info.quavilor.rest.Request;
import info.quavilor.server.resource.file.FileResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

import javax.servlet.ServletInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFileStreamUpload extends AsyncUploadListener implements Iterable<ArchiveEntry> {
    /**
     * Log output appears under the FileResource logger name, not this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FileResource.class);
    private final ArchiveType type;
    private final ArchiveInputStream inputStream;
    private ArchiveEntry currentEntry;
    /**
     * nextEntry holds an entry already read by hasNext, so a following next returns it instead of
     * skipping ahead.
     */
    private ArchiveEntry nextEntry;

    public ArchiveFileStreamUpload(Request request, int uploadBufferSize, ArchiveType type) throws IOException, ArchiveInvalid {
        super(request, uploadBufferSize);
        final FileArchives fileArchives = new FileArchives();
        this.type = type;
        try {
            final ServletInputStream requestStream = request.getInputStream();
            // The stream is decompressed first and the result is then unarchived, matching a
            // compressed archive such as a gzip-compressed tar.
            final InputStream decompressedStream = fileArchives.decompress(type, requestStream);
            inputStream = fileArchives.unarchive(type, decompressedStream, true);
        } catch (CompressorException e) {
            // Only the decompression step throws CompressorException, so the compression of the
            // type is reported here.
            throw new ArchiveInvalid("Could not decompress " + type.getCompression().get() + "-compressed archive", e);
        } catch (ArchiveException e) {
            throw new ArchiveInvalid("Could not unarchive " + type.getArchiving() + " file", e);
        }
    }

    @Override
    protected boolean onRead() throws IOException {
        return false;
    }

    @Override
    protected void onUploadError(Throwable t) {
        LOG.error("Error on uploading archive", t);
    }

    @Override
    public Iterator<ArchiveEntry> iterator() {
        return new Iterator<ArchiveEntry>() {
            @Override
            public boolean hasNext() {
                try {
                    // Repeated hasNext calls reuse the cached entry rather than advancing the
                    // stream again.
                    if (nextEntry != null) return true;
                    nextEntry = inputStream.getNextEntry();
                    return nextEntry != null;
                } catch (IOException e) {
                    LOG.error("Could not get next archive entry", e);
                    // An unreadable entry header makes the archive invalid (400); RestException.of
                    // unwraps the RuntimeException.
                    throw new RuntimeException(new ArchiveInvalid("Could not read next " + type.getArchiving() + " entry", e));
                }
            }

            @Override
            public ArchiveEntry next() {
                try {
                    // next also works without a prior hasNext. At the end of the archive, or on an
                    // IOException, which is only logged, it returns null instead of throwing
                    // NoSuchElementException.
                    if (nextEntry == null) nextEntry = inputStream.getNextEntry();
                    currentEntry = nextEntry;
                    nextEntry = null;
                    return currentEntry;
                } catch (IOException e) {
                    LOG.error("Could not get next archive entry", e);
                    return null;
                }
            }
        };
    }

    /**
     * After next, reading this stream yields the bytes of the current entry until the following
     * entry is requested.
     */
    public ArchiveInputStream getInputStream() {
        return inputStream;
    }

    /**
     * Each call wraps the same shared stream in a new channel.
     */
    public ReadableByteChannel getChannel() {
        return Channels.newChannel(inputStream);
    }
}
