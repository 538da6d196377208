package info.quavilor.files;

import java.util.Optional;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Archive formats for bucket up- and downloads, named by their file extension. The archiver and
 * compressor names are those of commons-compress.
 */
public enum ArchiveType {
    ZIP(ArchiveStreamFactory.ZIP, null, "application/zip", ".zip"),
    TAR(ArchiveStreamFactory.TAR, null, "application/x-tar", ".tar"),
    TAR_GZ(ArchiveStreamFactory.TAR, CompressorStreamFactory.GZIP, "application/gzip", ".tar.gz", ".tgz");

    private final String archiving;
    private final String compression;
    private final String mimeType;
    private final String[] extensions;

    ArchiveType(String archiving, String compression, String mimeType, String... extensions) {
        this.archiving = archiving;
        this.compression = compression;
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    /**
     * @param ext the extension with its leading dot, e.g. ".tar.gz" (case is ignored)
     */
    public static Optional<ArchiveType> fromExtension(String ext) {
        for (ArchiveType type : values()) {
            for (String extension : type.extensions) {
                if (extension.equalsIgnoreCase(ext)) {
                    return Optional.of(type);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The archiver name, e.g. "tar".
     */
    public String getArchiving() {
        return archiving;
    }

    /**
     * The compressor name, e.g. "gz", or empty for an uncompressed archive.
     */
    public Optional<String> getCompression() {
        return Optional.ofNullable(compression);
    }

    public String getMimeType() {
        return mimeType;
    }
}
