package info.quavilor.server.asset;

import com.google.common.base.Strings;

import info.quavilor.config.OverridingOrigin;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.server.services.AssetService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.NodeService;
import info.quavilor.util.URIs;

import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.util.HttpCookieStore;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams assets from the origin to file storage and the HTTP client at once.
 */
public class AssetClient extends RestClient {

    private final static Logger LOG = LoggerFactory.getLogger(AssetClient.class);
    private final static int MAX_REQUESTS_QUEUED_PER_DESTINATION = 20000;
    private final boolean isDebug;
    private final CachingService cachingService;
    private final FileCRUD fileCRUD;
    private final AssetService assetService;
    private final NodeService nodeService;

    /**
     * Total timeout per backend request in milliseconds: 100000 ms is 100 s.
     */
    private int requestTimeout = 100000;

    private Map<String, OverridingOrigin> originMap = null;

    private Map<String, RuntimeConfiguration.SpeedKitConfig.VariationConfig> variations = Collections.emptyMap();

    public AssetClient(ConverterService converterService, QueuedThreadPool threadPool, ByteBufferPool byteBufferPool,
                       boolean isDebug, CachingService cachingService, FileCRUD fileCRUD, AssetService assetService, NodeService nodeService) {
        super(converterService);

        this.isDebug = isDebug;
        this.cachingService = cachingService;
        this.fileCRUD = fileCRUD;
        this.assetService = assetService;
        this.nodeService = nodeService;
        // Makes TLS check the origin's host name against its certificate.
        this.getSslContextFactory().setEndpointIdentificationAlgorithm("HTTPS");
        this.getSslContextFactory().setExcludeCipherSuites();

        setExecutor(threadPool);
        // Origin cookies are never kept, so none carry over between asset requests.
        setCookieStore(new HttpCookieStore.Empty());
        setMaxRequestsQueuedPerDestination(MAX_REQUESTS_QUEUED_PER_DESTINATION);
        setByteBufferPool(byteBufferPool);
        setSocketAddressResolver(new AssetSecurityAdapter(isDebug));
    }

    @Override
    protected void doStart() throws Exception {
        // Must run before the decoder factories are cleared: starting the client registers its
        // default decoders, so clearing them any earlier would leave them in place.
        super.doStart();

        //Response content is passed on without decoding
        getContentDecoderFactories().clear();
    }

    public void setOriginMap(Map<String, OverridingOrigin> originMap) {
        this.originMap = originMap;
    }

    /**
     * Tries to update this asset and returns the correct version.
     * These asset will not be returned to any client and can be reported to stats.
     *
     * @param task The asset to update
     * @return Asset that has just been updated and can be reported
     */
    public CompletableFuture<AssetStorageStreamResult> streamToFileStorage(final AssetRevalidationTask task) {
        // Without a downstream request no client pipe is built, so only the storage future is
        // used.
        return streamToFileStorageAndClient(task.getUri(), task.getAsset(), null, null, task.isForceUpdate())
                .getAssetStorageStreamResultFuture();
    }

    /**
     * Loads the asset, responds to the client using the given response and stores the asset back into file storage.
     *
     * @param assetURI         Asset URI
     * @param incomingRequest  The incoming request
     * @param outgoingResponse The outgoing response
     * @return Asset that has just been updated and can be reported
     */
    public AssetStreamFutures streamToFileStorageAndClient(final AssetURI assetURI, final Request incomingRequest, final Response outgoingResponse) {
        // No storage entry is passed, so no conditional headers are sent and the origin returns a
        // full response for the client.
        return streamToFileStorageAndClient(assetURI, null, incomingRequest, outgoingResponse, false);
    }

    /**
     * Stream all request and response bytes to both the client and file storage and reports the (client-side)
     * completion of each pipe.
     *
     * @param assetURI  Asset URI
     * @param entry     Asset entry in storage (cache)
     * @param request   The downstream request
     * @param response  The downstream response
     * @param forceLoad True if loading asset form origin even if the storage cached version is not outdated
     * @return The storage and client stream futures
     */
    private AssetStreamFutures streamToFileStorageAndClient(final AssetURI assetURI, final OSpeedKitAsset entry, final Request request,
                                                            Response response, boolean forceLoad) {

        final RestRequest backendRequest = newRequest(assetURI, entry, forceLoad);

        CompletableFuture<AssetClientStreamResult> assetClientStreamResultFuture = null;

        //Create asset storage pipe (which will be subscribed next)
        final CompletableFuture<AssetStorageStreamResult> assetStorageStreamResultFuture = new CompletableFuture<>();

        //Site speed stream handling
        final AssetTransformAdapter transformAdapter = new AssetTransformAdapter(nodeService, getByteBufferPool(), assetURI);

        //Asset storage stream handling
        final AssetStorageStreamAdapter uploadAdapter = new AssetStorageStreamAdapter(assetURI, fileCRUD,
                                                                                      entry, assetStorageStreamResultFuture);

        //Client stream handling (only in case of client request is given)
        if (request != null) {
            // Must be attached before the request is sent so the client adapter sees the response
            // headers and content.
            assetClientStreamResultFuture = addClientResponseHandler(transformAdapter, assetURI, backendRequest, response);
        }

        //Start the storage stream
        transformAdapter.subscribe(uploadAdapter);

        //Start the backend request
        try {
            backendRequest.onRequestQueued(new AssetSecurityAdapter(isDebug));
            backendRequest.send(transformAdapter);
        } catch (Throwable e) {
            // Send failed before any listener could run, so both futures are failed here;
            // otherwise callers would wait on them forever.
            LOG.error("Unable to send request", e);
            assetStorageStreamResultFuture.completeExceptionally(e);

            if (assetClientStreamResultFuture != null) {
                assetClientStreamResultFuture.completeExceptionally(e);
            }
        }

        // The client future is null when there was no downstream request.
        return new AssetStreamFutures(assetURI, assetStorageStreamResultFuture, assetClientStreamResultFuture);
    }

    /**
     * Adds the stream handlers for the client, adds the caching headers and attach the clients response stream
     *
     * @return Future of the client stream result
     */
    private CompletableFuture<AssetClientStreamResult> addClientResponseHandler(AssetTransformAdapter transformAdapter,
                                                                                AssetURI assetURI, RestRequest backendRequest, Response response) {
        //Stream handling
        final CompletableFuture<AssetClientStreamResult> future = new CompletableFuture<>();
        final AssetClientStreamAdapter clientStreamAdapter = new AssetClientStreamAdapter(response, future);
        transformAdapter.subscribe(clientStreamAdapter);

        //Client headers
        backendRequest.onResponseHeaders(clientStreamAdapter);

        //Client caching
        backendRequest.onResponseHeaders(resp -> addAssetCachingHeaders(assetURI, resp, response));

        // Completed by the client stream adapter once the response has been passed on to the
        // client.
        return future;
    }

    /**
     * Adds the caching headers for asset caching for the client.
     *
     * @param assetURI         Asset URI
     * @param response         Jetty client response
     * @param outgoingResponse Outgoing response
     */
    private void addAssetCachingHeaders(AssetURI assetURI, org.eclipse.jetty.client.api.Response response, Response outgoingResponse) {
        // Only responses below 400 get caching headers and are reported as read. That includes
        // redirects and 304.
        if (!AssetStorageStreamAdapter.isError(response.getStatus())) {
            final AssetClientStreamCachable cachable = new AssetClientStreamCachable(assetURI);

            //Cache the asset and report it as read
            final MediaType mediaType = MediaType.parse(response.getHeaders().get(HttpHeader.CONTENT_TYPE));
            final long ttl = cachingService.cacheAsset(outgoingResponse, assetURI, cachable, assetService.isHTML(mediaType, assetURI.getURL()));

            assetService.reportReadAsync(assetURI, ttl);
        }
    }

    /**
     * Creates a new request with header and asset originMetadata
     *
     * @param assetURI    Asset URI
     * @param entry       Asset entry in storage
     * @param forceUpdate Whether to force asset revalidation
     * @return New request
     */
    public RestRequest newRequest(AssetURI assetURI, OSpeedKitAsset entry, boolean forceUpdate) {
        final AssetVariation variation = assetURI.getVariation();

        // The "*" config comes first and the variation's config second, so the variation's headers
        // and prefix win. For a variation named MOBILE the lookup key is "mobile".
        final ArrayList<RuntimeConfiguration.SpeedKitConfig.VariationConfig> variationConfigs = new ArrayList<>(2);
        CollectionUtils.addIgnoreNull(variationConfigs, variations.get("*"));
        CollectionUtils.addIgnoreNull(variationConfigs, variations.get(variation.name().toLowerCase()));

        final RestRequest request = createRequest(assetURI.getRequestURI(), variationConfigs);

        //Conditional requests
        if (!forceUpdate) {
            // A forced update sends no validators, so the origin has to answer with a full body
            // instead of 304.
            addRevalidationHeaders(request, entry);
        }

        addRequestHeaders(request, variationConfigs, variation.getUserAgent());

        // Redirects are not followed, so a 3xx reaches the storage adapter, which stores it as a
        // redirect mapping instead of the target's body.
        request.followRedirects(false);
        request.accept("*/*");
        request.timeout(requestTimeout, TimeUnit.MILLISECONDS);

        return request;
    }


    /**
     * Fills the request with default headers
     *
     * @param request          Backend request
     * @param variationConfigs Configs of the matching variations
     * @param userAgent        User agent of the variation
     */
    private void addRequestHeaders(RestRequest request, List<RuntimeConfiguration.SpeedKitConfig.VariationConfig> variationConfigs, String userAgent) {

        HttpFields headers = request.getHeaders();

        headers.put(HttpHeader.USER_AGENT, userAgent);
        // gzip is requested while response decoding is switched off, so compressed origin bytes
        // reach storage and client as they are.
        headers.put(HttpHeader.ACCEPT_ENCODING, "gzip");

        //Accept any language
        headers.put(HttpHeader.ACCEPT_LANGUAGE, "*");

        //Add extra config headers depending on variation
        variationConfigs.forEach(varCfg -> varCfg.getHeaders().forEach((name, value) -> request.getHeaders().put(name, value)));
    }


    /**
     * When an overriding origin asks for its own Host header, URL prefixes from the variation
     * configs are never applied.
     */
    private RestRequest createRequest(URI uri, List<RuntimeConfiguration.SpeedKitConfig.VariationConfig> variationConfigs) {
        String hostHeader = null;
        URI finalUri = uri;

        // Looked up by authority, which includes the port when the URI has one. Stays null until
        // setOriginMap is called.
        final OverridingOrigin overridingOrigin = originMap != null ? originMap.get(uri.getAuthority()) : null;

        //Check if to override specific origin
        if (overridingOrigin != null) {
            if (overridingOrigin.isOverrideHostHeader()) {
                // Keeps the original host as the Host header while the connection goes to the
                // overriding origin.
                hostHeader = uri.getHost();
            }

            finalUri = URIs.cloneWithOrigin(uri, overridingOrigin.asString());
        }

        final RestRequest request;
        if (hostHeader != null) {
            request = newRequest(finalUri);

            //Set host header
            request.getHeaders().put(HttpHeader.HOST, hostHeader);
        } else {
            URI temp = finalUri;

            for (RuntimeConfiguration.SpeedKitConfig.VariationConfig varCfg : variationConfigs) {
                if (!Strings.isNullOrEmpty(varCfg.getUrlPrefix())) {
                    // Each prefix is put in front of the unprefixed URI, not the previous result,
                    // so only the last config with a non-empty prefix applies. The "*" config
                    // comes first, so the variation's own prefix wins.
                    temp = URI.create(varCfg.getUrlPrefix() + finalUri.toString());
                }
            }

            request = newRequest(temp);
        }

        return request;
    }


    private void addRevalidationHeaders(RestRequest request, OSpeedKitAsset entry) {
        if (entry != null) {

            //An empty original ETag is treated as missing
            request.header(HttpHeader.IF_NONE_MATCH, Strings.emptyToNull(entry.getOriginETag()));

            String lastModified = null;

            try {
                // Any formatting failure, including a missing value, leaves lastModified null, and
                // If-Modified-Since is then left out.
                lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(entry.getOriginLastModified());
            } catch (Exception e) {
            }

            request.header(HttpHeader.IF_MODIFIED_SINCE, lastModified);
        }
    }

    public void setAuthentications(List<RuntimeConfiguration.SpeedKitConfig.Authentication> auths) {
        // Clearing first makes each call replace the whole set instead of adding to it.
        getAuthenticationStore().clearAuthentications();
        auths.forEach(this::addAuthentication);
    }

    private void addAuthentication(RuntimeConfiguration.SpeedKitConfig.Authentication auth) {
        // An entry without user, password or URI is skipped without notice.
        if (auth.getPassword() != null && auth.getUser() != null && auth.getUri() != null) {
            Authentication authentication;
            // Only the exact type "digest" uses digest auth. Any other value, null included, uses
            // basic auth.
            if ("digest".equals(auth.getType())) {
                authentication = new DigestAuthentication(auth.getUri(), Authentication.ANY_REALM, auth.getUser(), auth.getPassword());
            } else {
                authentication = new BasicAuthentication(auth.getUri(), Authentication.ANY_REALM, auth.getUser(), auth.getPassword());
            }
            getAuthenticationStore().addAuthentication(authentication);
        }
    }

    public void setMaxConcurrentBackendRequests(int maxConcurrentBackendRequests) {
        // Caps connections per origin. Requests beyond the cap wait in the destination queue, up
        // to 20000.
        setMaxConnectionsPerDestination(maxConcurrentBackendRequests);
    }

    public void setVariations(Map<String, RuntimeConfiguration.SpeedKitConfig.VariationConfig> variations) {
        // Null becomes an empty map so lookups in newRequest never hit null.
        this.variations = variations == null ? Collections.emptyMap() : variations;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
