package info.quavilor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.tika.mime.MediaType;

/**
 * Base of the configuration and its sections. Gson reads and writes the fields of a section, and
 * command-line options are bound to its @Option fields. Two sections are equal if they are of the
 * same class and have the same JSON form.
 */
public abstract class ConfigurationSection {

    /**
     * The directory relative paths are resolved against: the working directory.
     */
    public static final Path BASE_PATH = Paths.get("").toAbsolutePath();

    protected static Gson gson = builder().create();

    /**
     * A Gson builder that writes media types as strings such as "text/html".
     */
    public static GsonBuilder builder() {
        return new GsonBuilder().registerTypeAdapter(MediaType.class, new TypeAdapter<MediaType>() {
            @Override
            public void write(JsonWriter out, MediaType value) throws IOException {
                out.value(value == null ? null : value.toString());
            }

            @Override
            public MediaType read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return MediaType.parse(in.nextString());
            }
        });
    }

    public JsonObject toJson() {
        return gson.toJsonTree(this).getAsJsonObject();
    }

    /**
     * Reads an option by its dotted field path, e.g. "mongo.enabled". A missing section or option
     * reads as null, or as false if a Boolean is asked for, so a binding without a section counts
     * as disabled.
     */
    public Object getProperty(String path, Class<?> type) {
        Object value = this;
        for (String name : path.split("\\.")) {
            value = value == null ? null : readField(value, name);
        }
        if (value == null) {
            return type == Boolean.class ? Boolean.FALSE : null;
        }
        return type.cast(value);
    }

    private static Object readField(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared by a superclass, if at all
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return toJson().equals(((ConfigurationSection) o).toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }
}
