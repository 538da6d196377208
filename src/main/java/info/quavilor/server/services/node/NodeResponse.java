/*
 * Holds a node reply: status, reason, headers, and either a typed entity or a list of byte
 * buffers. readFrom fills in the status, reason and headers from a JSON object. Callers add the
 * body afterwards through the chained content overloads. The content type is parsed from the
 * Content-Type header when first requested and cached.
 */
package info.quavilor.server.services.node;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;

public class NodeResponse<E> {

	private E entity;

	/**
	 * Expects the reader to hold a single JSON object. Each header value must be a JSON string,
	 * and a repeated header name keeps its last value.
	 */
	public static NodeResponse<?> readFrom(final Reader reader) throws IOException {
		NodeResponse<?> response = new NodeResponse<>();
		JsonReader jsonReader = new JsonReader(reader);
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			switch (name) {
				case "status":
					response.status = jsonReader.nextInt();
					break;
				case "reason":
					response.reason = jsonReader.nextString();
					break;
				case "headers":
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						response.headers.put(jsonReader.nextName(), jsonReader.nextString());
					}
					jsonReader.endObject();
					break;
			}
		}
		jsonReader.endObject();
		return response;
	}

	private List<ByteBuffer> content = new ArrayList<>();
	private Map<String, String> headers = new HashMap<>();
	private int status;
	private String reason;
	private MediaType contentType;

	public int getStatus() {
		return status;
	}

	public String getReason() {
		return reason;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(final String header) {
		return getHeaders().get(header);
	}

	public E getEntity() {
		return entity;
	}

	/**
	 * Once a parse succeeds, later header changes do not change the result.
	 */
	public MediaType getContentType() {
		if (contentType == null) {
			contentType = MediaType.parse(getHeader(HttpHeader.CONTENT_TYPE.asString()));
		}
		return contentType;

	}

	/**
	 * False for an empty list or when every buffer has been fully read.
	 */
	public boolean hasContent() {
		return content != null && content.stream().anyMatch(Buffer::hasRemaining);
	}

	public List<ByteBuffer> getContent() {
		return content;
	}

	public NodeResponse<E> content(final E content) {
		this.entity = content;
		return this;
	}

	public NodeResponse<E> content(final ByteBuffer content) {
		this.content.add(content);
		return this;
	}

}
