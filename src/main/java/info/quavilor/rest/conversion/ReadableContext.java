package info.quavilor.rest.conversion;

import java.io.IOException;
import java.io.Reader;

import org.apache.tika.mime.MediaType;

/**
 * A context that supplies an entity to read and the media type it is written in.
 */
public interface ReadableContext extends Context {

    Reader getReader() throws IOException;

    /**
     * The media type of the entity; null reads the type's most preferred one.
     */
    MediaType getMediaType();

    /**
     * Reads from reader with the arguments of context (which may be null).
     */
    static ReadableContext wrap(Context context, Reader reader, MediaType mediaType) {
        class Wrapper extends SimpleContext implements ReadableContext {
            Wrapper() {
                super(context);
            }

            @Override
            public Reader getReader() {
                return reader;
            }

            @Override
            public MediaType getMediaType() {
                return mediaType;
            }
        }
        return new Wrapper();
    }
}
