package info.quavilor.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads a path relative to the directory of the configuration file; absolute paths stay as they are.
 */
public class PathTypeAdapter extends TypeAdapter<Path> {

    private final Path baseDir;

    /**
     * @param baseDir the directory to resolve against, null for the working directory
     */
    public PathTypeAdapter(Path baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public void write(JsonWriter out, Path value) throws IOException {
        out.value(value == null ? null : value.toString());
    }

    @Override
    public Path read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String path = in.nextString();
        return baseDir == null ? Paths.get(path) : baseDir.resolve(path);
    }
}
