/*
 * Holds the metadata of one stored file as a mutable bean that can be built from loose values,
 * from a FileRef or from another instance, and turned into a JSON object and back. Custom metadata
 * sits in a private map that callers can reach directly through getCustomMetadata. A
 * case-insensitive set of internal keys splits that map into the user's headers, used by toJson
 * and filterInternalHeaders, and the internal entries, used by getInternalHeaders. Paths come from
 * FileRef's static helpers, so a file and its ref yield the same strings. fromJson reads the field
 * names that toJson writes.
 */
package info.quavilor.files;

import info.quavilor.common.sample.QuavilorFileMetadataSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.Cachable;
import info.quavilor.pluggable.types.data.ModifiedAtRef;
import info.quavilor.rest.conversion.format.JsonVisitor;
import info.quavilor.rest.conversion.string.StringDateTimeConverter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tika.mime.MediaType;

/**
 * Metadata of a stored file: its ref (bucket, id, version = content hash, last modification),
 * creation time, content length (-1 when unknown), media type, ACL and custom metadata. Custom
 * metadata holds the user's custom headers and the internal CUSTOM_* entries, which are never
 * sent to clients as headers.
 * <p>
 * JSON form: {"id": "/file/www/img/logo.png", "version": "&lt;md5&gt;", "lastModified": "..",
 * "createdAt": "..", "size": 1234, "mimeType": "image/png", "acl": {..}, "headers": {..}}; the
 * headers are the user's custom headers, never the internal entries.
 */
@Sample(QuavilorFileMetadataSample.class)
public class QuavilorFileMetadata implements ModifiedAtRef, Cachable {
    /**
     * Status the file is served with, e.g. "404"; "231" marks a stored redirect mapping.
     */
    public static final String CUSTOM_STATUS = "Quavilor-Status";
    /**
     * Content-Encoding of the stored bytes, e.g. "gzip".
     */
    public static final String CUSTOM_ENCODING = "Quavilor-Encoding";
    /**
     * An internal key; like every CUSTOM_* constant it is listed in INTERNAL_HEADERS, so it never
     * shows up among the JSON headers.
     */
    public static final String CUSTOM_ASSET_HASH = "Quavilor-Asset-Hash";
    public static final String CUSTOM_CONTENT_HASH = "Quavilor-Content-Hash";
    public static final String CUSTOM_CREATED_AT = "Quavilor-Created-At";
    /**
     * Concatenated hex hashes of the resources to push along with the file.
     */
    public static final String CUSTOM_PUSH_HASHES = "Quavilor-Push-Hashes";

    /**
     * Ordered by String.CASE_INSENSITIVE_ORDER, so contains matches "quavilor-status" as well as
     * "Quavilor-Status"; a hash set would only match the exact case.
     */
    private static final Set<String> INTERNAL_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // A new internal key has to be added here as well, or filterInternalHeaders and toJson
        // will pass it through as a user header.
        INTERNAL_HEADERS.addAll(Set.of(CUSTOM_STATUS, CUSTOM_ENCODING, CUSTOM_ASSET_HASH, CUSTOM_CONTENT_HASH,
                CUSTOM_CREATED_AT, CUSTOM_PUSH_HASHES));
    }

    /**
     * The bucket has no setter, while id, version and lastModified do, so getRef and the path
     * methods read the current field values on every call.
     */
    private final Bucket bucket;
    private ObjectId id;
    private Version version;
    private LocalDateTime lastModified;
    private LocalDateTime createdAt;
    /**
     * A value of -1 means unknown: fromJson stores -1 for a missing size, and toJson writes the
     * size only when it is 0 or more.
     */
    private long contentLength;
    private MediaType mimeType;
    private ObjectAcl acl;
    /**
     * Never null, because the full constructor always creates a fresh HashMap, which lets the
     * methods below use it without checks.
     */
    private final Map<String, String> customMetadata;

    /**
     * Leaves createdAt null and starts with no custom metadata.
     */
    public QuavilorFileMetadata(FileRef ref, long contentLength, MediaType mimeType, ObjectAcl acl) {
        this(ref, contentLength, mimeType, acl, null);
    }

    /**
     * Copies the bucket, id, version and last modification from the ref; the ref's If-None-Match
     * list is not kept.
     */
    public QuavilorFileMetadata(FileRef ref, long contentLength, MediaType mimeType, ObjectAcl acl, LocalDateTime createdAt) {
        this(ref.getBucket(), ref.getId(), ref.getVersion(), ref.getLastModified(), createdAt, contentLength, mimeType, acl, null);
    }

    /**
     * lastModified, createdAt and acl stay null, so toJson leaves them out.
     */
    public QuavilorFileMetadata(Bucket bucket, ObjectId id, Version version, long contentLength, MediaType mimeType) {
        this(bucket, id, version, null, null, contentLength, mimeType, null, null);
    }

    /**
     * @param customMetadata copied; null gives no custom metadata
     */
    public QuavilorFileMetadata(Bucket bucket, ObjectId id, Version version, LocalDateTime lastModified,
                                LocalDateTime createdAt, long contentLength, MediaType mimeType, ObjectAcl acl,
                                Map<String, String> customMetadata) {
        this.bucket = bucket;
        this.id = id;
        this.version = version;
        this.lastModified = lastModified;
        this.createdAt = createdAt;
        this.contentLength = contentLength;
        this.mimeType = mimeType;
        this.acl = acl;
        // Copying keeps later addCustomMetadata calls from changing the caller's map and the
        // caller from changing this one.
        this.customMetadata = customMetadata == null ? new HashMap<>() : new HashMap<>(customMetadata);
    }

    /**
     * Copy constructor for subclasses; the custom metadata is copied.
     */
    protected QuavilorFileMetadata(QuavilorFileMetadata other) {
        // Only the map is copied; the subclass shares the same ObjectAcl, MediaType, Version and
        // date instances as other.
        this(other.bucket, other.id, other.version, other.lastModified, other.createdAt, other.contentLength,
                other.mimeType, other.acl, other.customMetadata);
    }

    /**
     * A new map without the internal entries (compared case-insensitively).
     */
    public static Map<String, String> filterInternalHeaders(Map<String, String> metadata) {
        // Removing keys through keySet changes only the copy, never the argument; for example
        // {"Cache-Control": "x", "quavilor-status": "404"} yields {"Cache-Control": "x"} because
        // the lookup ignores case.
        Map<String, String> result = new HashMap<>(metadata);
        result.keySet().removeIf(INTERNAL_HEADERS::contains);
        return result;
    }

    /**
     * A new map with only the internal entries of the custom metadata.
     */
    public Map<String, String> getInternalHeaders() {
        Map<String, String> result = new HashMap<>(customMetadata);
        // Keeps exactly the keys that filterInternalHeaders drops, so the two results together
        // cover the whole map.
        result.keySet().removeIf(key -> !INTERNAL_HEADERS.contains(key));
        return result;
    }

    /**
     * The current ref of the file, carrying its version and last modification.
     */
    public FileRef getRef() {
        // Builds a new FileRef on every call, so later setter calls are not reflected in refs
        // handed out earlier.
        return new FileRef(bucket, id, version, lastModified);
    }

    @Override
    public Bucket getBucket() {
        return bucket;
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    /**
     * Changing the id also changes what getAsPath, getEncodedPath and the JSON "id" return.
     */
    public void setId(ObjectId id) {
        this.id = id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    @Override
    public LocalDateTime getLastModified() {
        return lastModified;
    }

    public void setLastModified(LocalDateTime lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public MediaType getMimeType() {
        return mimeType;
    }

    public void setMimeType(MediaType mimeType) {
        this.mimeType = mimeType;
    }

    public ObjectAcl getAcl() {
        return acl;
    }

    public void setAcl(ObjectAcl acl) {
        this.acl = acl;
    }

    /**
     * The live, mutable map.
     */
    public Map<String, String> getCustomMetadata() {
        // Writes through this map show up in toJson, getInternalHeaders and copies made
        // afterwards.
        return customMetadata;
    }

    public String getCustomMetadataOf(String key) {
        return customMetadata.get(key);
    }

    /**
     * A plain HashMap put: an existing value is replaced, and keys are matched by exact case here,
     * so "Quavilor-Status" and "quavilor-status" can both be stored even though INTERNAL_HEADERS
     * treats them as one.
     */
    public void addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
    }

    public void addAllCustomMetadata(Map<String, String> metadata) {
        customMetadata.putAll(metadata);
    }

    @Override
    public String getAsPath() {
        return FileRef.path(bucket, id);
    }

    @Override
    public String getEncodedPath() {
        return FileRef.encodedPath(bucket, id);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", getAsPath());
        // JsonVisitor may turn the version into null, in which case the field is left out.
        JsonElement jsonVersion = JsonVisitor.toJson(version);
        if (jsonVersion != null) {
            json.add("version", jsonVersion);
        }
        if (lastModified != null) {
            json.addProperty("lastModified", StringDateTimeConverter.format(lastModified));
        }
        if (createdAt != null) {
            json.addProperty("createdAt", StringDateTimeConverter.format(createdAt));
        }
        // 0 is written as "size": 0, and -1 is left out.
        if (contentLength > -1) {
            json.addProperty("size", contentLength);
        }
        if (mimeType != null) {
            json.addProperty("mimeType", mimeType.toString());
        }
        if (acl != null) {
            json.add("acl", acl.toJson());
        }
        // The headers object is always present, and it is empty when only internal entries exist.
        JsonObject headers = new JsonObject();
        filterInternalHeaders(customMetadata).forEach(headers::addProperty);
        json.add("headers", headers);
        return json;
    }

    /**
     * Reads the JSON form; "id" is required, a missing acl is the default (public) one.
     *
     * @throws IllegalArgumentException if the id is not a file path
     */
    public static QuavilorFileMetadata fromJson(JsonElement source) {
        // Gson throws IllegalStateException here if the source is not a JSON object.
        JsonObject json = source.getAsJsonObject();
        JsonElement idElement = json.get("id");
        // A missing or null id becomes "", which fails the check below with the same
        // IllegalArgumentException.
        String path = idElement == null || idElement.isJsonNull() ? "" : idElement.getAsString();
        String prefix = Bucket.BucketType.file.path() + "/";
        // With a prefix of "/file/" and the id "/file/www/img/logo.png", the search starts at
        // index 6 and finds the slash at 9, giving bucket "www" and object id "img/logo.png".
        // "/file/www" (no slash, -1) and "/file/www/" (slash at the last index) are rejected.
        int slash = path.indexOf('/', prefix.length());
        if (!path.startsWith(prefix) || slash < 0 || slash == path.length() - 1) {
            throw new IllegalArgumentException("A file id like /file/<bucket>/<path> is expected");
        }
        Bucket bucket = new Bucket(path.substring(prefix.length(), slash), Bucket.BucketType.file);
        JsonElement version = json.get("version");
        JsonElement mimeType = json.get("mimeType");
        JsonElement acl = json.get("acl");
        JsonElement size = json.get("size");
        // Missing or null fields fall back to Version.NONE, size -1, a null mime type and
        // ObjectAcl.createDefault(); the custom map starts empty.
        QuavilorFileMetadata metadata = new QuavilorFileMetadata(bucket, new ObjectId(path.substring(slash + 1)),
                version == null || version.isJsonNull() ? Version.NONE : new Version(version.getAsString()),
                date(json.get("lastModified")), date(json.get("createdAt")),
                size == null || size.isJsonNull() ? -1 : size.getAsLong(),
                mimeType == null || mimeType.isJsonNull() ? null : MediaType.parse(mimeType.getAsString()),
                acl == null || acl.isJsonNull() ? ObjectAcl.createDefault() : ObjectAcl.fromJson(acl), null);
        JsonElement headers = json.get("headers");
        // A headers value that is not an object is ignored; each entry's value is read with
        // getAsString and stored as given.
        if (headers != null && headers.isJsonObject()) {
            headers.getAsJsonObject().entrySet().forEach(e -> metadata.addCustomMetadata(e.getKey(), e.getValue().getAsString()));
        }
        return metadata;
    }

    /**
     * Maps a missing or JSON null date to null; any other value is parsed by
     * StringDateTimeConverter.
     */
    private static LocalDateTime date(JsonElement element) {
        return element == null || element.isJsonNull() ? null : StringDateTimeConverter.parse(element.getAsString());
    }
}
