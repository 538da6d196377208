package info.quavilor.server.resource;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.NodeService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.services.node.NodeRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.HttpOutput;

/**
 * The resource handling calls to the code of a baqend module
 */
public class CodeBucket extends AclResource {

	/**
	 * The node service used to call the node
	 */
	private final NodeService nodeService;

	/**
	 * The caching service for this request
	 */
	private final CachingService cachingService;

	/**
	 * The maximum upload size for a request
	 */
	private final int maxUploadSize;

	/**
	 * Creates a new resource
	 *
	 * @param tokenService The token service to use
	 * @param nodeService The node service to use
	 * @param cachingService The caching service to use
	 * @param configuration The application configuration
	 */
	@Inject
	public CodeBucket(TokenService tokenService, NodeService nodeService, CachingService cachingService, QuavilorConfiguration configuration) {
		// Upload limit in bytes, read once at construction. Because it is an int, any length that
		// passes the check below also fits the int cast used for the buffer.
		super(tokenService);
		this.nodeService = nodeService;
		this.cachingService = cachingService;
		this.maxUploadSize = configuration.node().maxUploadSize();
	}

	/**
	 * @return The node service used to call the node
	 */
	public NodeService getNodeService() {
		return nodeService;
	}

	/**
	 * Handle a GET call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
		NodeRequest<?> nodeRequest = getNodeRequest(request, response, HttpMethod.GET);
		return callCode(nodeRequest, response);
	}

	/**
	 * Handle a post call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
		return callCode(getNodeRequest(request, response, HttpMethod.POST), response);
	}

	/**
	 * Converts the current request to a node request
	 *
	 * @param request The current request
	 * @return The node request
	 * @throws RestException Thrown if no code is associated with the module
	 * @throws IOException Thrown if the entity could not be read
	 */
	private NodeRequest<?> getNodeRequest(Request request, Response response, HttpMethod httpMethod) throws RestException, IOException {
		Bucket bucket = request.getArgument("bucket");
		UserInfo userInfo = getUserInfo(request, response);

		// A caller that is the node itself gets the same NotFound as a bucket without module code,
		// so node requests never reach a module.
		if (!getNodeService().hasCode(CodeType.MODULE, bucket) || userInfo.isNode()) {
			throw new NotFound("Baqend code " + bucket.getName() + " not found.");
		}

		NodeRequest<?> nodeRequest = nodeService.newCodeRequest(new EntityType(Object.class), CodeType.MODULE, bucket, httpMethod, userInfo);

		// Add query data to the request
		if (request.getQueryString() != null) {
			// The module sees the client's query parameters only through this path suffix.
			nodeRequest.path(nodeRequest.getPath() + "?" + request.getQueryString());
		}

		// Transfer the headers to the module server
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// Content-Type and Content-Length are set again below from the forwarded body, and
			// only when a body is forwarded. Accept-Encoding is never passed on.
			if (!headerName.equalsIgnoreCase(HttpHeader.CONTENT_TYPE.asString()) &&
				!headerName.equalsIgnoreCase(HttpHeader.ACCEPT_ENCODING.asString()) &&
				!headerName.equalsIgnoreCase(HttpHeader.CONTENT_LENGTH.asString())) {
				nodeRequest.header(headerName, request.getHeader(headerName));
			}
		}

		// Transfer the entity to the module server
		if (hasRequestContent(request.getMethod()) && request.getContentLength() != 0) {
			// -1 means the length is unknown, as with chunked transfer. The whole body must be
			// buffered with a known size before it is sent.
			if (request.getContentLength() == -1) {
				throw new BadRequest("Chunk encoding is not supported for baqend code.");
			}
			// Checked before allocating, so the buffer never exceeds the limit. The message rounds
			// down, so a limit of 10485760 reads "10MB".
			if (request.getContentLength() > maxUploadSize) {
				throw new BadRequest("Content length must not be greater then " + (maxUploadSize / 1024 / 1024) + "MB.");
			}

			ByteBuffer buffer = ByteBuffer.allocate((int) request.getContentLength());

			InputStream stream = request.getInputStream();

			int len;
			// A single read may return fewer bytes than remain. Loop until the buffer is full or
			// the stream ends.
			do {
				len = stream.read(buffer.array(), buffer.position(), buffer.remaining());
				if (len > 0) {
					buffer.position(buffer.position() + len);
				}
			} while (len != -1 && buffer.remaining() > 0);
			// The limit becomes the number of bytes actually read, and the position resets to 0 so
			// the content is sent from the start.
			buffer.flip();

			nodeRequest.content(buffer);
			nodeRequest.header(HttpHeader.CONTENT_TYPE.asString(), request.getContentType());
			nodeRequest.header(HttpHeader.CONTENT_LENGTH.asString(), "" + request.getContentLengthLong());
		}

		nodeService.addXFFHeader(request, nodeRequest);

		return nodeRequest;
	}

	/**
	 * Checks if the given request method should have a content
	 *
	 * @note do not rely on the content length because of the chunk encoding
	 * @param method The request method
	 * @return {@code true} if the request has content, else {@code false}
	 */
	private boolean hasRequestContent(String method) {
		// Uses the client's method, not the method passed to the node. A GET body is never
		// forwarded, whatever its Content-Length.
		return method.equals(HttpMethod.POST.asString()) || method.equals(HttpMethod.PUT.asString());
	}

	/**
	 * Send the node request and handles the response
	 *
	 * @param nodeRequest The node request to send
	 * @param response The response for the result
	 * @throws RestException If a baqend rest exception occurred
	 * @throws IOException If an IO-error occurred
	 */
	private CompletableFuture<Void> callCode(NodeRequest<?> nodeRequest, Response response) throws RestException, IOException {
		// Headers and status are set before the body is written, because writing commits the
		// response.
		return nodeService.send(nodeRequest).thenAccept(nodeResponse -> {
			// Forward all node response headers except the surrogate key to the client
			nodeResponse.getHeaders().forEach((name, value) -> {
				// The surrogate key header stays internal; all other node headers reach the client
				// unchanged.
				if (!name.equals(QuavilorHttpHeader.SURROGATE_KEY.toString())) {
					response.setHeader(name, value);
				}
			});
			cachingService.cacheNodeResponse(response, nodeResponse);
			response.setStatus(nodeResponse.getStatus());

			// Mark server errors of the node with an application error header
			if (response.getStatus() >= 500) {
				response.setHeader(QuavilorHttpHeader.APPLICATION_ERROR.toString(), "1");
			}

			// Write the entity if one exists
			if (nodeResponse.hasContent()) {
				try {
					// The cast gives access to write(ByteBuffer), which avoids copying each buffer
					// into an array.
					HttpOutput out = (HttpOutput) response.getOutputStream();
					for (ByteBuffer content : nodeResponse.getContent()) {
						out.write(content);
					}
				} catch (IOException e) {
					// The lambda cannot throw a checked exception, so the write failure completes
					// the returned future exceptionally instead.
					throw new CompletionException(e);
				}
			}
		});
	}
}
