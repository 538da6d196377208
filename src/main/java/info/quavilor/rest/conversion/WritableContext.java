package info.quavilor.rest.conversion;

import java.io.IOException;
import java.io.Writer;

import org.apache.tika.mime.MediaType;

/**
 * A context that takes an entity and the media type to write it in.
 */
public interface WritableContext extends Context {

    Writer getWriter() throws IOException;

    /**
     * The media type to write; null picks the type's most preferred one.
     */
    MediaType getMediaType();

    static WritableContext wrap(Writer writer, MediaType mediaType) {
        return wrap(null, writer, mediaType);
    }

    /**
     * Writes to writer with the arguments of context (which may be null).
     */
    static WritableContext wrap(Context context, Writer writer, MediaType mediaType) {
        class Wrapper extends SimpleContext implements WritableContext {
            Wrapper() {
                super(context);
            }

            @Override
            public Writer getWriter() {
                return writer;
            }

            @Override
            public MediaType getMediaType() {
                return mediaType;
            }
        }
        return new Wrapper();
    }
}
