/*
 * Mutable builder for a request that NodeConnection sends, whose writeTo turns method, path,
 * headers and the caller's identity into the JSON head of a frame. A raw body travels separately
 * as a ByteBuffer. An entity, with its entity type and media type, is kept for callers but is not
 * part of the JSON head. Setters return this, so calls can be chained.
 */
package info.quavilor.server.services.node;

import com.google.gson.stream.JsonWriter;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.rest.service.EntityType;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class NodeRequest<E> {
    private ByteBufferWriter writer;

    private String path;
    private HttpMethod method;
    /**
     * Header names are map keys, so setting the same name twice keeps only the last value.
     */
    private Map<String, String> headers = new HashMap<>();
    private SignedUserInfo userInfo;
    private EntityType<E> entityType;
    private E entity;
    private ByteBuffer content;
    private MediaType contentType;

    public NodeRequest(EntityType<E> entityType) {
        this.entityType = entityType;
    }

    /**
     * Wraps the Class in an EntityType and delegates to the main constructor.
     */
    public NodeRequest(Class<E> entityType) {
        this(new EntityType<>(entityType));
    }

    public NodeRequest(EntityType<E> entityType, HttpMethod method, String path) {
        this(entityType);
        method(method);
        path(path);
    }

    public NodeRequest<E> header(String header, String value) {
        headers.put(header, value);
        return this;
    }

    public NodeRequest<E> method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public NodeRequest<E> path(String path) {
        this.path = path;
        return this;
    }

    public NodeRequest<E> userInfo(SignedUserInfo userInfo) {
        this.userInfo = userInfo;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public MediaType getContentType() {
        return contentType;
    }

    public NodeRequest<E> content(E entity) {
        // The default media type is application/json.
        return content(entity, MediaType.application("json"));
    }

    public NodeRequest<E> content(E entity, MediaType contentType) {
        this.entity = entity;
        this.contentType = contentType;
        // Setting an entity also records a Content-Type header, so the head JSON announces it, for
        // example as application/json.
        header(HttpHeader.CONTENT_TYPE.asString(), contentType.toString());
        return this;
    }

    public NodeRequest<E>  content(ByteBuffer content) {
        this.content = content;
        return this;
    }

    /**
     * Only the byte buffer counts: an absent or empty buffer, or an entity set on its own, means
     * the request goes out as a single HEADER_FINAL frame.
     */
    public boolean hasContent() {
        return content != null && content.hasRemaining();
    }

    public ByteBuffer getContent() {
        return content;
    }

    public EntityType<E> getEntityType() {
        return entityType;
    }

    public E getEntity() {
        return entity;
    }

    public void writeTo(Writer writer) throws IOException {
        // Writes one object holding method, path and a headers object, then optional token, userId
        // and roleIds; method and path are written exactly as set.
        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.beginObject();
        jsonWriter.name("method").value(method.asString());
        jsonWriter.name("path").value(path);
        jsonWriter.name("headers").beginObject();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            jsonWriter.name(entry.getKey()).value(entry.getValue());
        }
        jsonWriter.endObject();

        // Without user info no identity fields are written, and an anonymous user sends only its
        // token.
        if(userInfo != null) {
            jsonWriter.name("token").value(userInfo.getToken());
            if (!userInfo.isAnonymous()) {
                jsonWriter.name("userId").value(userInfo.getUser().getAsPath());
                jsonWriter.name("roleIds").beginArray();
                for (ObjectRef objectRef : userInfo.getRoles()) {
                    // The NODE role is left out of roleIds.
                    if (!objectRef.equals(ObjectRef.NODE)) {
                        jsonWriter.value(objectRef.getAsPath());
                    }
                }
                jsonWriter.endArray();
            }
        }
        jsonWriter.endObject();
    }
}
