/*
 * Supplies a JSON request body to the Jetty client, built from one typed entity. The bytes exist
 * only after serialize has run with a converter service. getLength and iterator both read them, so
 * calling either one first throws IllegalStateException.
 */
package info.quavilor.rest.client;

import info.quavilor.rest.conversion.ConverterService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.api.ContentProvider;

/**
 * A request body holding an entity, sent as JSON. {@link RestRequest} serialises it with its
 * client's converter service when the content is set.
 */
public class EntityContent<T> implements ContentProvider.Typed {

    private static final MediaType JSON = MediaType.application("json");

    private final Class<T> type;
    private final T entity;
    /**
     * Null until serialize runs; another serialize call replaces the bytes with a fresh
     * conversion.
     */
    private byte[] bytes;

    public EntityContent(Class<T> type, T entity) {
        this.type = type;
        this.entity = entity;
    }

    void serialize(ConverterService converterService) {
        bytes = converterService.toString(entity, type, JSON).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        // Yields "application/json;charset=utf-8", which matches the UTF-8 encoding used in
        // serialize.
        return JSON + ";charset=utf-8";
    }

    @Override
    public long getLength() {
        // The length is in bytes, not characters, so each non-ASCII character counts two or more.
        return bytes().length;
    }

    @Override
    public Iterator<ByteBuffer> iterator() {
        return Collections.singletonList(ByteBuffer.wrap(bytes())).iterator();
    }

    private byte[] bytes() {
        if (bytes == null) {
            throw new IllegalStateException("The entity content was not attached to a RestRequest.");
        }
        return bytes;
    }
}
