package info.quavilor.files;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Creates the (de)compressing and (un)archiving streams for an {@link ArchiveType}. Entry names
 * are UTF-8. Uncompressed types pass the given stream through unchanged.
 */
public class FileArchives {
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    private final CompressorStreamFactory compressors = new CompressorStreamFactory();
    private final ArchiveStreamFactory archivers = new ArchiveStreamFactory(ENCODING);

    public InputStream decompress(ArchiveType type, InputStream in) throws CompressorException {
        if (type.getCompression().isEmpty()) {
            return in;
        }
        return compressors.createCompressorInputStream(type.getCompression().get(), in);
    }

    public OutputStream compress(ArchiveType type, OutputStream out) throws CompressorException {
        if (type.getCompression().isEmpty()) {
            return out;
        }
        return compressors.createCompressorOutputStream(type.getCompression().get(), out);
    }

    /**
     * @param lenient read tar headers with illegal numeric fields (ids, mode, times) instead of
     *                failing, and accept stored zip entries that use a data descriptor
     */
    public ArchiveInputStream unarchive(ArchiveType type, InputStream in, boolean lenient) throws ArchiveException {
        if (ArchiveStreamFactory.ZIP.equals(type.getArchiving())) {
            return new ZipArchiveInputStream(in, ENCODING, true, lenient);
        }
        return new TarArchiveInputStream(in, TarConstants.DEFAULT_BLKSIZE, TarConstants.DEFAULT_RCDSIZE, ENCODING, lenient);
    }

    /**
     * Tar archives store long names and big files in POSIX (PAX) headers.
     */
    public ArchiveOutputStream archive(ArchiveType type, OutputStream out) throws ArchiveException {
        ArchiveOutputStream<?> archive = archivers.createArchiveOutputStream(type.getArchiving(), out);
        if (archive instanceof TarArchiveOutputStream) {
            TarArchiveOutputStream tar = (TarArchiveOutputStream) archive;
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        }
        return archive;
    }

    /**
     * An entry named by the file id with the file's size and last modification time.
     */
    public ArchiveEntry createArchiveEntry(ArchiveType type, QuavilorFile file) {
        String name = file.getId().getKey();
        Date modified = file.getLastModified() == null ? new Date()
                : Date.from(file.getLastModified().toInstant(ZoneOffset.UTC));
        if (ArchiveStreamFactory.ZIP.equals(type.getArchiving())) {
            ZipArchiveEntry entry = new ZipArchiveEntry(name);
            entry.setSize(file.getContentLength());
            entry.setTime(modified.getTime());
            return entry;
        }
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(file.getContentLength());
        entry.setModTime(modified);
        return entry;
    }
}
