/*
 * Serves asset files by first looking in file storage and, when the file is missing or the asset
 * is instant, loading it from the origin while streaming it to both the client and storage.
 * Concurrent origin loads of the same AssetURI are collapsed through urlMap, which is shared by
 * all requests handled by this instance. The request that creates the map entry streams from the
 * origin, and later ones wait for the storage write and then serve the stored copy. Failed origin
 * loads are turned into CDN-cached error responses or sent as errors, and HEAD runs the same path
 * as GET.
 */
package info.quavilor.server.resource.asset;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.predefined.AssetCacheStatus;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.Forbidden;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.PreconditionFailed;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetStorageStreamResult;
import info.quavilor.server.asset.AssetStreamFutures;
import info.quavilor.server.asset.AssetURI;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.resource.file.FileResource;
import info.quavilor.server.services.AssetInstantService;
import info.quavilor.server.services.AssetService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a asset file requests. Can contain an OID asset or Hash asset.
 * If the file not found, then load the file from the origin webserver and return it to client. <br/>
 */
public class AssetOid extends FileResource {

	private static final Logger LOG = LoggerFactory.getLogger(AssetOid.class);

	/**
	 * Used only in handleError, to cache BadRequest responses in the CDN.
	 */
	private final TTLParameters errorTTL = new TTLParameters(0, 10).staleWhileRevalidate(50);

	/**
	 * Holds in-flight origin loads keyed by AssetURI, so collapsing depends on how AssetURI
	 * instances compare equal. An entry is added in loadAndSendFile by the request that starts the
	 * load and removed once its storage future completes.
	 */
	private final Map<AssetURI, AssetStreamFutures> urlMap;

	private final AssetService assetService;

	private final AssetInstantService assetInstantService;

	@Inject
	public AssetOid(TokenService tokenService, FileCRUD fileCRUD, AssetService assetService, FileService fileService,
					CachingService cachingService, ConverterService converterService, final AssetInstantService assetInstantService) {
		super(tokenService, converterService, fileService, fileCRUD, cachingService);
		this.assetService = assetService;
		this.assetInstantService = assetInstantService;
		this.urlMap = new ConcurrentHashMap<>();
	}

	@Override
	public void doGet(final Request request, final Response response) throws RestException, IOException {
		// A missing query string becomes empty so the contains check below cannot hit null.
		final String queryString = Strings.nullToEmpty(request.getQueryString());
		// With the feature disabled, only requests whose query string contains "bqpass" anywhere
		// go on; the rest get 503 plus the application error header and no body.
		if(!assetService.isSpeedKitEnabled() && !queryString.contains("bqpass")) {
			response.setHeader(QuavilorHttpHeader.APPLICATION_ERROR.toString(), "1");
			response.setStatus(503);
			return;
		}

		// Only requests carrying an Origin header, as sent by browsers, are allowed.
		if(Strings.isNullOrEmpty(request.getHeader("Origin"))) {
			throw new Forbidden("Not allowed");
		}

		final AssetURI assetURI = AssetURI.create(request);

		final boolean isInstantAsset = assetInstantService.isInstantAsset(assetURI);

		// Because of the short-circuit, instant assets never consult storage and always take the
		// origin path below.
		final boolean notFoundOrBeingRefreshed = isInstantAsset ||
				!streamFileToClient(request, response, assetURI, AssetCacheStatus.STORAGE);

		if(notFoundOrBeingRefreshed) {

			// Hash URIs are never fetched from the origin, so a storage miss for them ends in a
			// plain 404.
			if(assetURI.isHashURI()) {
				response.setStatus(404);
			} else {
				// Any exception from the origin load, including a CompletionException from a
				// joined future, is mapped to a response in handleError rather than propagated.
				try {
					loadAndSendFile(request, response, assetURI, isInstantAsset);
				} catch(Exception e) {
					handleError(e, assetURI, response, request);
				}
			}
		}
	}

	@Override
	public void doHead(final Request request, final Response response) throws RestException, IOException {
		doGet(request, response);
	}

	private void handleError(final Exception e, final AssetURI assetURI, final Response response, final Request request) {
		// RestException.of converts the exception. BadRequest is cached in the CDN with errorTTL
		// under the asset's surrogate key, and NotFound is cached as a missing asset. Any other
		// error is logged as a warning and sent without caching.
		final RestException restException = RestException.of(e);
		if(restException instanceof BadRequest) {
			LOG.info("Unable to load asset resource ({}): {}", assetURI.toString(), restException.getMessage(), restException.getCause());
			getCachingService().cacheInCDN(response, errorTTL, assetURI.getSurrogateKey());
			response.setStatus(restException.getStatusCode());
		} else if(restException instanceof NotFound) {
			LOG.info("Origin returned 404: {}", assetURI.toString());
			final boolean isCSS = AssetService.isCSSRequest(assetURI, request);
			// CSS requests pass 1 to cacheNotFoundAsset and all others pass 60.
			getCachingService().cacheNotFoundAsset(response, assetURI, isCSS ? 1 : 60);
			response.setStatus(restException.getStatusCode());
		} else {
			LOG.warn("Unable to handle response ({}): {}", assetURI.toString(), e);
			response.sendError(restException);
		}
	}


	/**
	 * Load a file from origin web server and send it to the client (collapsed).
	 *
	 * @param request      the http request
	 * @param response     the http response
	 * @param assetURI     the Uri of the resource
	 * @param isInstantAsset whether asset is instant
	 */
	private void loadAndSendFile(final Request request, final Response response, final AssetURI assetURI, final boolean isInstantAsset)
			throws PreconditionFailed, BucketNotFound, BadRequest, IOException {

		// On a ConcurrentHashMap the mapping function runs at most once per absent key, so only
		// the request that creates the entry sets the ORIGIN header and starts the stream.
		AssetStreamFutures resultFutures = urlMap.computeIfAbsent(assetURI, uri -> {
			addCacheStatusHeader(response, AssetCacheStatus.ORIGIN);
			return assetService.streamToFileStorageAndClient(assetURI, request, response);
		});

		// This is a reference comparison: the entry counts as this request's own only if its
		// futures hold this very AssetURI object, otherwise another request created it.
		if(resultFutures.getAssetURI() != assetURI) {
			// another request is already loading this asset; wait for it and serve the stored file
			resultFutures.getAssetStorageStreamResultFuture().join();
			// The stored file is served with the COLLAPSED status. If it is still missing after
			// the other load finished, this request does its own origin load.
			if(!streamFileToClient(request, response, assetURI, AssetCacheStatus.COLLAPSED)) {
				// nothing was stored by the other load; serve this request from the origin
				addCacheStatusHeader(response, AssetCacheStatus.ORIGIN);
				final AssetStreamFutures retry = assetService.streamToFileStorageAndClient(assetURI, request, response);
				// A copy stored by this load gets its record, as in the uncollapsed branch below.
				retry.getAssetStorageStreamResultFuture().thenAccept(result -> recordStoredAsset(result, assetURI, isInstantAsset));
				// Only the client stream is awaited here, and recording the stored copy continues
				// after the response is done.
				retry.getAssetClientStreamResultFuture().join();
			}
		} else {
			final CompletableFuture<AssetStorageStreamResult> assetStorageStreamResultCompletableFuture = resultFutures.getAssetStorageStreamResultFuture();

			// handle runs whether storage or recordStoredAsset succeeded or failed, so the entry
			// is always removed and a later miss starts a fresh load.
			assetStorageStreamResultCompletableFuture
					.thenAccept(result -> recordStoredAsset(result, assetURI, isInstantAsset)).handle((assetStorageStreamResult, e) -> {
				urlMap.remove(assetURI);
				return assetStorageStreamResult;
			});

			// wait until the response has been streamed to the client
			resultFutures.getAssetClientStreamResultFuture().join();
		}
	}


	/**
	 * Instant assets are always passed to the instant service, even when nothing was written.
	 * Other assets get a metadata record only when the storage write actually happened.
	 */
	private void recordStoredAsset(AssetStorageStreamResult assetStorageStreamResult, AssetURI assetURI, boolean isInstantAsset) {
		if(isInstantAsset) {
			assetInstantService.handleInstantDirectStream(assetStorageStreamResult, assetURI);
		} else if(assetStorageStreamResult.isWritten()) {
			assetService.asyncInsertDBObject(assetService.createDBMetadata(assetStorageStreamResult, null));
		}
	}

	/**
	 * Try to retrieve the file from file storage
	 *
	 * @param request    HTTP-Request
	 * @param response   HTTP-Response
	 * @param assetURI the uri of the resource
	 * @return <code>Boolean</code> true if the file was found, otherwise false
	 */
	private boolean streamFileToClient(final Request request, final Response response, final AssetURI assetURI,
									   String cacheStatus) throws BucketNotFound, IOException, PreconditionFailed, BadRequest {
		final FileRef fileRef = assetURI.toFileRef();
		// The file is looked up as UserInfo.ROOT, not as the requesting user, and null means a
		// storage miss.
		final QuavilorFileMetadata file = getFile(request, UserInfo.ROOT, fileRef.getBucket(), fileRef.getId());

		if(file == null) {
			return false;
		}

		String status = file.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_STATUS);
		// A stored status is replayed only when it is non-empty and all digits. For example, "404"
		// sets 404, while "abc" leaves the status unchanged.
		if(!Strings.isNullOrEmpty(status) && status.chars().allMatch(Character::isDigit)) {
			int statusCode = Integer.parseInt(status);
			response.setStatus(statusCode);
		}

		String pushHeader = createPushHeaderValue(file.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_PUSH_HASHES));
		// The push header is set even when createPushHeaderValue returns null.
		response.setHeader(QuavilorHttpHeader.SERVICE_WORKER_PUSH.toString(), pushHeader);

		addCacheStatusHeader(response, cacheStatus);
		// Any non-empty baqend-prewarm header selects prewarm caching, and such reads are not
		// reported to the asset service.
		boolean isPrewarm = !Strings.isNullOrEmpty(request.getHeader("baqend-prewarm"));
		boolean isHTML = getFileService().isHTML(file.getMimeType(), assetURI);
		if(isPrewarm) {
			getCachingService().cachePrewarmAsset(response, assetURI, isHTML);
		} else {
			long ttl = getCachingService().cacheAsset(response, assetURI, file, isHTML);
			assetService.reportReadAsync(assetURI, ttl);
		}

		// Status and headers must all be set before sendFile writes the body.
		sendFile(file, request, response);

		return true;
	}

	private String createPushHeaderValue(String hashes) {
		// One hex digit encodes 4 bits. With a 128-bit hash each hash is 32 characters, so a
		// 64-character string splits into two comma-separated hashes. A null string, or a length
		// that is not a multiple of the hash length, yields null.
		final int charCount = AssetURI.HASH_FUNCTION.bits() / 4; // hex digits
		if(hashes != null && hashes.length() % charCount == 0) {
			return String.join(",", Splitter.fixedLength(charCount).split(hashes));
		}
		return null;
	}

	private void addCacheStatusHeader(final Response response, final String cacheStatus) {
		response.setHeader(QuavilorHttpHeader.CACHE.toString(), cacheStatus);
	}


}
