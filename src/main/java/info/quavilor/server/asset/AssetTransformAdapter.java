/*
 * Relays an origin HTTP response to the subscribed AssetStreamAdapters and can first rewrite it
 * through the node service. onHeaders rejects the response if the node service is down or the
 * response redirects to the asset's own URL, then decides whether to transform. When transforming,
 * onContent gathers the whole body in a pooled buffer. Otherwise each chunk goes straight to
 * subscribers after a single initContent call. onComplete sends a successfully buffered body to
 * the node, passes the node's reply on as content, then calls onComplete on every subscriber and
 * returns the buffer to the pool.
 */
package info.quavilor.server.asset;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.NodeService;
import info.quavilor.server.services.node.NodeRequest;
import info.quavilor.server.services.node.NodeResponse;
import info.quavilor.util.EncodingUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.ByteBufferPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetTransformAdapter implements Response.CompleteListener, Response.ContentListener, Response.HeadersListener {
	private static final Logger LOG = LoggerFactory.getLogger(AssetTransformAdapter.class);

	/**
	 * Capacity in bytes of the transform buffer. An HTML body that exceeds the space left aborts
	 * the response.
	 */
	private static final int MAX_NODE_CONTENT_LENGTH = 1000000;

	private final NodeService nodeService;
	/**
	 * Kept in subscription order. A subscriber whose callback throws is logged and skipped, and
	 * the remaining subscribers still run.
	 */
	private final List<AssetStreamAdapter> subscriptions = new LinkedList<>();
	private final ByteBufferPool pool;
	private final AssetURI assetURI;
	/**
	 * Non-null only when shouldTransform accepted the response. It switches onContent to buffering
	 * and makes onComplete call the node.
	 */
	private ByteBuffer transformBuffer;
	private Response response;
	/**
	 * Stays null until the first content chunk arrives and is then fixed from that chunk alone. It
	 * stays null when the body is empty.
	 */
	private Boolean isOriginGzip = null;
	private volatile boolean calledInit = false;

	public AssetTransformAdapter(NodeService nodeService, ByteBufferPool pool, AssetURI assetURI) {
		this.nodeService = nodeService;
		this.pool = pool;
		this.assetURI = assetURI;
	}

	@Override
	public void onHeaders(Response response) {
		if (!nodeService.isAvailable()) {
			response.abort(new BadRequest("Node Server is unavailable"));
			return;
		}

		if (FileService.isRedirect(response.getStatus())) {
			String location = response.getHeaders().get(HttpHeader.LOCATION);

			// The Location header is compared as an exact string with the asset URL.
			if (assetURI.getURL().equals(location)) {
				response.abort(new BadRequest("Detected redirect loop: " + location));
			}
		}

		this.response = response;
		if (shouldTransform(response)) {
			transformBuffer = pool.acquire(MAX_NODE_CONTENT_LENGTH, true);
			// Clearing makes the full pooled capacity writable from position 0, whatever position
			// and limit the buffer came back with.
			transformBuffer.clear();
		}
	}

	@Override
	public void onContent(Response response, ByteBuffer content) {
		if (isOriginGzip == null) {
			isOriginGzip = isGzip(response, content);
		}

		if (transformBuffer != null) {
			// For example, with 999,990 bytes already stored only 10 remain, so a 20-byte chunk
			// aborts the response.
			if (content.remaining() > transformBuffer.remaining()) {
				response.abort(new InternalServerError("HTML body exceeds the transform buffer capacity"));
				return;
			}
			transformBuffer.put(content);
		} else {
			// Called for every chunk but guarded by calledInit, so subscribers are initialised
			// once with metadata from the first chunk.
			callInitContentHandlers(response, AssetOriginMetadata.create(response, isOriginGzip));
			callContentHandlers(List.of(content));
		}
	}

	@Override
	public void onComplete(Result result) {
		try {
			callCompleteHandlers(result);
		} catch (Exception e) {
			LOG.info("Error calling complete handlers", e);
		} finally {
			// The buffer goes back to the pool even when a complete handler throws.
			releaseTransformBuffer();
		}
	}

	private boolean shouldTransform(Response response) {
		MediaType type = MediaType.parse(response.getHeaders().get(HttpHeader.CONTENT_TYPE));
		MediaType baseType = type == null ? null : type.getBaseType();

		// getBaseType drops parameters, so text/html; charset=utf-8 qualifies. A transform also
		// needs status 200 exactly and the node's asset module code.
		return response.getStatus() == 200 && MediaType.TEXT_HTML.equals(baseType) &&
				nodeService.hasCode(CodeType.MODULE, Bucket.SPEED_KIT_ASSET_CODE);
	}

	public void subscribe(AssetStreamAdapter adapter) {
		subscriptions.add(adapter);
	}

	private void callContentHandlers(List<ByteBuffer> content) {
		for (AssetStreamAdapter subscription : subscriptions) {
			try {
				// Each subscriber receives fresh slices, so its reads do not move the shared
				// buffers' positions and the next subscriber still sees the full content.
				List<ByteBuffer> sliced = content.stream().map(ByteBuffer::slice).collect(Collectors.toList());
				subscription.onContent(response, sliced);
			} catch (Exception e) {
				LOG.info("Error calling content handler", e);
			}
		}

		// The callers' buffers are reset only after every subscriber has had its slice.
		content.forEach(ByteBuffer::clear);
	}

	private synchronized void callInitContentHandlers(Response response, AssetOriginMetadata metadata) {
		if (calledInit) {
			return;
		}

		// The flag is set before the loop, so a re-entrant call from a subscriber returns at once.
		calledInit = true;

		for (AssetStreamAdapter subscription : subscriptions) {
			try {
				subscription.initContent(response, metadata);
			} catch (Exception e) {
				LOG.info("Error calling init handler", e);
			}
		}
	}

	private void callCompleteHandlers(Result result) {
		if (transformBuffer != null && result.isSucceeded()) {
			// Flipping sets the limit to the bytes written and the position to 0, so the buffer
			// can be sent as the node request body.
			transformBuffer.flip();

			try {
				NodeResponse<?> resp = sendNodeRequest();
				int nodeStatus = resp.getStatus();
				if (nodeStatus == QuavilorStatusCodes.SCRIPT_ABORTION) {
					throw new BadRequest("Node transformation was aborted");
				}

				if (nodeStatus != 200 && nodeStatus != 204) {
					throw new InternalServerError("Node request failed");
				}

				// A 204 reply carries no body, so it is labelled text/html for subscribers.
				if (nodeStatus == HttpStatus.NO_CONTENT_204) {
					resp.getHeaders().put(HttpHeader.CONTENT_TYPE.asString(), MediaType.TEXT_HTML.toString());
				}

				List<ByteBuffer> content = resp.getContent();
				// This is the total readable bytes across the reply's buffers. For example,
				// buffers of 300 and 200 bytes give 500.
				int contentLength = content.stream()
						.mapToInt(Buffer::remaining)
						.sum();

				boolean isNodeGzip = "gzip".equalsIgnoreCase(resp.getHeader(HttpHeader.CONTENT_ENCODING.asString()));

				// On the transform path onContent never initialises subscribers, so this first
				// call gives them the node reply's metadata instead of the origin's.
				callInitContentHandlers(response, AssetOriginMetadata.create(resp, isNodeGzip, contentLength));
				callContentHandlers(content);
			} catch (Exception e) {
				// Any failure, including the thrown status errors, turns the result into a failed
				// one carrying the exception. Subscribers then get onComplete without any
				// initContent.
				result = new Result(result, e);
			}
		}

		// Runs for every subscriber whether the response succeeded, failed, or was turned into a
		// failure above.
		for (AssetStreamAdapter subscription : subscriptions) {
			try {
				subscription.onComplete(result);
			} catch (Exception e) {
				LOG.info("Error calling onComplete handler", e);
			}
		}
	}

	private boolean isGzip(Response response, ByteBuffer content) {
		if (!"gzip".equalsIgnoreCase(response.getHeaders().get(HttpHeader.CONTENT_ENCODING))) {
			return false;
		}

		// With fewer than two bytes the magic number cannot be checked, so the header alone
		// decides.
		if (content.remaining() < 2) {
			return true;
		}

		// gzip magic bytes 0x1f 0x8b, read as a little-endian short
		short firstTwoBytes = content.slice().order(ByteOrder.LITTLE_ENDIAN).getShort();
		final short GZIP_MAGIC = (short) 0x8b1f;
		// If the header says gzip but the bytes do not match, the body is treated as uncompressed.
		return firstTwoBytes == GZIP_MAGIC;
	}

	private void releaseTransformBuffer() {
		if (transformBuffer != null) {
			transformBuffer.clear();
			pool.release(transformBuffer);
		}
	}

	private NodeResponse<?> sendNodeRequest() {
		Bucket bucket = Bucket.SPEED_KIT_ASSET_CODE;
		// An empty origin body leaves isOriginGzip null, which counts as not compressed.
		boolean isGzip = isOriginGzip == null ? false : isOriginGzip;

		NodeRequest<Void> req = nodeService.newCodeRequest(Void.class, CodeType.MODULE, bucket, UserInfo.ANONYMOUS);
		req.path(req.getPath() + "?url=" + EncodingUtil.encodeURIComponent(assetURI.getURL()))
				.content(transformBuffer)
				.header(HttpHeader.ACCEPT.asString(), MediaType.TEXT_HTML.toString())
				.header(HttpHeader.CONTENT_ENCODING.asString(), isGzip ? "gzip" : null)
				.header(HttpHeader.ACCEPT_ENCODING.asString(), "gzip")
				.header(HttpHeader.CONTENT_TYPE.asString(), response.getHeaders().get(HttpHeader.CONTENT_TYPE));

		// join blocks the completing thread until the node replies. A failed send surfaces as a
		// CompletionException, which callCompleteHandlers catches.
		return (NodeResponse<?>) nodeService.send(req).join();
	}
}
