package info.quavilor.common.typesystem;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import info.quavilor.common.sample.ObjectRefSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.util.EncodingUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reference to an object: bucket, id and an optional version. Its path is
 * "/db/&lt;bucket&gt;/&lt;key&gt;" with the raw key; getEncodedPath URL-encodes the key. Gson reads and
 * writes a ref as its path.
 */
@Sample(ObjectRefSample.class)
@JsonAdapter(ObjectRef.GsonAdapter.class)
public class ObjectRef implements VersionedRef {

    public static final ObjectRef ANONYMOUS = of(Bucket.USER, new ObjectId(0));
    public static final ObjectRef ROOT = of(Bucket.USER, new ObjectId(1));
    public static final ObjectRef ADMIN = of(Bucket.ROLE, new ObjectId(1));
    public static final ObjectRef NODE = of(Bucket.ROLE, new ObjectId(2));
    public static final ObjectRef LOGGED_IN = of(Bucket.ROLE, new ObjectId(3));

    /**
     * Buckets whose ids are numbers drawn from a counter.
     */
    public static final Set<Bucket> SPECIAL_BUCKETS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Bucket.USER, Bucket.ROLE)));

    /**
     * Buckets whose objects are only created through their own endpoints (register), never by a
     * plain insert.
     */
    public static final Set<Bucket> PROTECTED_BUCKETS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Bucket.USER, Bucket.DEVICE)));

    /**
     * Ids of the predefined users and roles in the special buckets; the key generator skips them.
     */
    public static final Set<ObjectId> RESERVED_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ANONYMOUS.getId(), ROOT.getId(), ADMIN.getId(), NODE.getId(), LOGGED_IN.getId())));

    /**
     * Alphabet of the 6 character ref encoding in tokens (URL safe Base64).
     */
    private static final String ENCODING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    public static final int ENCODED_LENGTH = 6;

    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;
    private final List<Version> versions;

    private ObjectRef(Bucket bucket, ObjectId id, Version version, List<Version> versions) {
        this.bucket = Objects.requireNonNull(bucket);
        this.id = Objects.requireNonNull(id);
        this.version = Objects.requireNonNull(version);
        this.versions = versions;
    }

    public static ObjectRef of(Bucket bucket, ObjectId id) {
        return of(bucket, id, Version.NONE);
    }

    public static ObjectRef of(Bucket bucket, ObjectId id, Version version) {
        return new ObjectRef(bucket, id, version, null);
    }

    /**
     * An unversioned ref that carries the versions a client already holds (If-None-Match), for
     * revalidation.
     */
    public static ObjectRef of(Bucket bucket, ObjectId id, List<Version> versions) {
        return new ObjectRef(bucket, id, Version.NONE, Collections.unmodifiableList(versions));
    }

    public static ObjectRef of(VersionedRef ref) {
        return of(ref.getBucket(), ref.getId(), ref.getVersion());
    }

    /**
     * A ref with a new temporary id in the given bucket.
     */
    public static ObjectRef create(Bucket bucket) {
        return of(bucket, ObjectId.createNew());
    }

    public static VersionedRef unversionedRef(ObjectRef ref) {
        return of(ref.getBucket(), ref.getId());
    }

    /**
     * Parses a raw path "/db/&lt;bucket&gt;/&lt;key&gt;"; the key is everything after the bucket. Throws
     * IllegalArgumentException for any other string.
     */
    public static ObjectRef parse(String path) {
        String prefix = Bucket.BucketType.db.path() + "/";
        int index = path == null ? -1 : path.indexOf('/', prefix.length());
        if (index < 0 || !path.startsWith(prefix) || index == path.length() - 1) {
            throw new IllegalArgumentException("Invalid object reference " + path);
        }
        return of(new Bucket(path.substring(prefix.length(), index), Bucket.BucketType.db), new ObjectId(path.substring(index + 1)));
    }

    /**
     * True for the predefined users and roles, which can be neither inserted nor deleted.
     */
    public static boolean isReserved(Ref ref) {
        return SPECIAL_BUCKETS.contains(ref.getBucket()) && ref instanceof VersionedRef
                && RESERVED_IDS.contains(((VersionedRef) ref).getId());
    }

    /**
     * Writes this user or role ref as 6 ASCII characters: 36 bits, big endian, 6 bits per
     * character. Bit 32 is set for roles, bits 0-31 hold the numeric id.
     */
    public void encodeTo(ByteBuffer buffer) {
        Integer key = id.getAsInt();
        boolean role = bucket.equals(Bucket.ROLE);
        if (key == null || !(role || bucket.equals(Bucket.USER))) {
            throw new IllegalArgumentException("Only user and role refs can be encoded: " + this);
        }
        long value = (role ? 1L << 32 : 0L) | (key & 0xFFFFFFFFL);
        for (int shift = (ENCODED_LENGTH - 1) * 6; shift >= 0; shift -= 6) {
            buffer.put((byte) ENCODING_CHARS.charAt((int) (value >>> shift) & 63));
        }
    }

    /**
     * Reverses encodeTo for exactly 6 characters.
     */
    public static ObjectRef decodeRef(String encoded) {
        if (encoded.length() != ENCODED_LENGTH) {
            throw new IllegalArgumentException("Invalid encoded reference " + encoded);
        }
        long value = 0;
        for (int i = 0; i < ENCODED_LENGTH; i++) {
            int digit = ENCODING_CHARS.indexOf(encoded.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid encoded reference " + encoded);
            }
            value = (value << 6) | digit;
        }
        long flag = value >>> 32;
        if (flag > 1) {
            throw new IllegalArgumentException("Invalid encoded reference " + encoded);
        }
        return of(flag == 1 ? Bucket.ROLE : Bucket.USER, new ObjectId((int) value));
    }

    /**
     * Decodes a concatenation of encoded refs; an empty string gives no refs.
     */
    public static ObjectRef[] decodeRefs(String encoded) {
        if (encoded.length() % ENCODED_LENGTH != 0) {
            throw new IllegalArgumentException("Invalid encoded references " + encoded);
        }
        ObjectRef[] refs = new ObjectRef[encoded.length() / ENCODED_LENGTH];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = decodeRef(encoded.substring(i * ENCODED_LENGTH, (i + 1) * ENCODED_LENGTH));
        }
        return refs;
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
     * The versions given for revalidation; for other refs the version itself unless it is NONE.
     */
    public List<Version> getVersions() {
        if (versions != null) {
            return versions;
        }
        return version.isNone() ? Collections.emptyList() : Collections.singletonList(version);
    }

    @Override
    public String getAsPath() {
        return bucket.getPath() + "/" + id.getKey();
    }

    @Override
    public String getEncodedPath() {
        return bucket.getPath() + "/" + EncodingUtil.encodeURIComponent(id.getKey());
    }

    /**
     * Bucket, id and version count; the revalidation versions do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectRef ref = (ObjectRef) o;
        return bucket.equals(ref.bucket) && id.equals(ref.id) && version.equals(ref.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, id, version);
    }

    @Override
    public String toString() {
        return getAsPath();
    }

    public static class GsonAdapter extends TypeAdapter<ObjectRef> {
        @Override
        public void write(JsonWriter out, ObjectRef ref) throws IOException {
            if (ref == null) {
                out.nullValue();
            } else {
                out.value(ref.getAsPath());
            }
        }

        @Override
        public ObjectRef read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return parse(in.nextString());
        }
    }
}
