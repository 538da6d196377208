package info.quavilor.common.typesystem;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Objects;

/**
 * An object, file or configuration version. Object versions are numbers; other versions may be
 * any string (an md5 sum, a random revision). Two special versions exist: NONE ("" - no version
 * given, nothing to compare) and ANY ("*" - matches every version). Gson reads and writes a
 * version as its string.
 */
@JsonAdapter(Version.GsonAdapter.class)
public class Version {

    public static final Version NONE = new Version("");
    public static final Version ANY = new Version("*");

    private final String value;

    public Version(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public Version(long value) {
        this(Long.toString(value));
    }

    public Version(int value) {
        this(Integer.toString(value));
    }

    /**
     * Parses an If-Match or If-None-Match entry: null or empty gives NONE, "*" gives ANY, and a
     * weak prefix "W/" and the surrounding quotes are dropped, so "\"3\"" gives version 3.
     */
    public static Version parse(String header) {
        if (header == null) {
            return NONE;
        }
        String v = header.trim();
        if (v.startsWith("W/")) {
            v = v.substring(2);
        }
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.isEmpty() ? NONE : new Version(v);
    }

    public boolean isNone() {
        return value.isEmpty();
    }

    public boolean isAny() {
        return value.equals("*");
    }

    public boolean isSpecial() {
        return isNone() || isAny();
    }

    /**
     * Throws NumberFormatException for versions that are not numbers, including the special ones.
     */
    public long getAsLong() {
        return Long.parseLong(value);
    }

    public String getAsString() {
        return value;
    }

    /**
     * The quoted form used in ETag headers, e.g. "\"3\"".
     */
    public String getAsHeader() {
        return "\"" + value + "\"";
    }

    /**
     * Like equals, except that ANY matches every version.
     */
    public boolean eq(Version other) {
        return isAny() || other.isAny() || equals(other);
    }

    public boolean neq(Version other) {
        return !eq(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return value.equals(((Version) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    public static class GsonAdapter extends TypeAdapter<Version> {
        @Override
        public void write(JsonWriter out, Version version) throws IOException {
            if (version == null) {
                out.nullValue();
            } else {
                out.value(version.getAsString());
            }
        }

        @Override
        public Version read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Version(in.nextString());
        }
    }
}
