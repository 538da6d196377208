package info.quavilor.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

/**
 * Reads a URI. A "file:" URI with a relative path, e.g. "file:logs/access.log", is resolved
 * against the directory of the configuration file.
 */
public class URITypeAdapter extends TypeAdapter<URI> {

    private final Path baseDir;

    /**
     * @param baseDir the directory to resolve against, null to keep file URIs as they are
     */
    public URITypeAdapter(Path baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public void write(JsonWriter out, URI value) throws IOException {
        out.value(value == null ? null : value.toString());
    }

    @Override
    public URI read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        URI uri = URI.create(in.nextString());
        if (baseDir != null && "file".equals(uri.getScheme()) && uri.isOpaque()) {
            return baseDir.resolve(uri.getSchemeSpecificPart()).toUri();
        }
        return uri;
    }
}
