package info.quavilor.files;

import info.quavilor.common.sample.FileRefSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.ModifiedAtRef;
import info.quavilor.util.EncodingUtil;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Reference to a file, e.g. "/file/www/img/logo.png" for id "img/logo.png" in bucket "www", with
 * optional preconditions: an expected version (If-Match) or a list of known versions
 * (If-None-Match), and a date (If-Unmodified-Since for writes, If-Modified-Since for
 * revalidation). Without them the version is {@link Version#NONE} and the date null.
 */
@Sample(FileRefSample.class)
public class FileRef implements ModifiedAtRef {
    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;
    private final List<Version> versions;
    private final LocalDateTime lastModified;

    public FileRef(Bucket bucket, ObjectId id) {
        this(bucket, id, Version.NONE, null);
    }

    public FileRef(Bucket bucket, ObjectId id, Version version, LocalDateTime lastModified) {
        this(bucket, id, version, List.of(), lastModified);
    }

    /**
     * @param noneMatch versions the client already holds
     */
    public FileRef(Bucket bucket, ObjectId id, List<Version> noneMatch, LocalDateTime lastModified) {
        this(bucket, id, Version.NONE, noneMatch, lastModified);
    }

    private FileRef(Bucket bucket, ObjectId id, Version version, List<Version> versions, LocalDateTime lastModified) {
        this.bucket = bucket;
        this.id = id;
        this.version = version;
        this.versions = versions;
        this.lastModified = lastModified;
    }

    static String path(Bucket bucket, ObjectId id) {
        return bucket.getPath() + "/" + id.getKey();
    }

    /**
     * Slashes in the id stay path separators; everything else is percent-encoded.
     */
    static String encodedPath(Bucket bucket, ObjectId id) {
        return bucket.getPath() + "/" + EncodingUtil.encodePath(id.getKey());
    }

    @Override
    public Bucket getBucket() {
        return bucket;
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    /**
     * The If-None-Match versions; empty unless given.
     */
    public List<Version> getVersions() {
        return versions;
    }

    @Override
    public LocalDateTime getLastModified() {
        return lastModified;
    }

    @Override
    public String getAsPath() {
        return path(bucket, id);
    }

    @Override
    public String getEncodedPath() {
        return encodedPath(bucket, id);
    }

    @Override
    public String toString() {
        return getAsPath();
    }
}
