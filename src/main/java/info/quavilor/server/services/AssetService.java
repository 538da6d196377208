/*
 * Proxies Speed Kit asset requests to origin servers and records what it learns about each asset.
 * Two AssetClient instances are built here: one streams assets to file storage and the caller, the
 * other serves revalidation. commitConfigurationUpdate reconfigures both clients whenever the
 * Speed Kit settings change. Responses are turned into OSpeedKitAsset database records with a
 * computed expiry. The outcome of each streamed CSS request feeds a moving error counter, which
 * can raise warnings or turn Speed Kit off.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.typesystem.AssetRevalidationStatus;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.config.RuntimeConfiguration.SpeedKitConfig;
import info.quavilor.config.RuntimeConfiguration.SpeedKitConfig.Authentication;
import info.quavilor.files.ContentType;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.format.JsonFormat;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetClient;
import info.quavilor.server.asset.AssetStorageStreamResult;
import info.quavilor.server.asset.AssetStreamFutures;
import info.quavilor.server.asset.AssetURI;
import info.quavilor.server.asset.MovingErrorCounter;
import info.quavilor.server.services.node.NodeRequest;
import info.quavilor.util.Retryer;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.http.HttpComplianceSection;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(AssetService.class);
    /**
     * Captures the digits of a max-age directive in a Cache-Control value, matching in any letter
     * case.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=([0-9]+)", Pattern.CASE_INSENSITIVE);

    public static final Bucket ASSET_FILE_BUCKET = new Bucket("baqend_assets", Bucket.BucketType.file);

    private final Schema schema;
    private final FileService fileService;
    private final AssetClient revalidationClient;
    private final AssetClient streamingClient;
    private final FileCRUD fileCRUD;
    private final CRUD crud;
    private final CachingService cachingService;
    private final StateService stateService;
    private final ConverterService converterService;
    private final InvalidationService invalidationService;
    private final NotificationService notificationService;
    private final NodeService nodeService;
    private final QueuedThreadPool queuedThreadPool;

    /**
     * These volatile fields are replaced by commitConfigurationUpdate and read from request
     * threads, so each thread sees the latest reference without locking.
     */
    private volatile RuntimeConfiguration runtimeConfig = null;
    private volatile MovingErrorCounter cssErrorCounter;
    private volatile boolean errorTrackingCircuitBreaker = false;
    /**
     * Lower bound in seconds for any stored asset expiry; createDBMetadata raises earlier expiries
     * to now plus this value.
     */
    private volatile int minMaxAge = 0;

    @Inject
    public AssetService(Schema schema, FileService fileService, QuavilorConfiguration config, FileCRUD fileCRUD, CRUD crud,
            CachingService cachingService, QueuedThreadPool pool, ConverterService converterService,
            InvalidationService invalidationService, StateService stateService,
            NotificationService notificationService, NodeService nodeService) {
        this.schema = schema;
        this.queuedThreadPool = pool;
        this.fileService = fileService;
        this.fileCRUD = fileCRUD;
        this.crud = crud;
        this.cachingService = cachingService;
        this.converterService = converterService;
        this.invalidationService = invalidationService;
        this.stateService = stateService;
        this.notificationService = notificationService;
        this.nodeService = nodeService;

        // Both clients share one compliance mode that keeps only case-insensitive header names and
        // case-insensitive field value caching.
        HttpCompliance compliance = HttpCompliance.CUSTOM0;
        compliance.sections().clear();
        compliance.sections().add(HttpComplianceSection.FIELD_NAME_CASE_INSENSITIVE);
        compliance.sections().add(HttpComplianceSection.CASE_INSENSITIVE_FIELD_VALUE_CACHE);

        // Default window of 100 requests with 50 allowed errors, used until a configuration
        // supplies its own values.
        cssErrorCounter = new MovingErrorCounter(100, 50);
        streamingClient = new AssetClient(converterService, pool, getByteBufferPool(), config.debug(),
                cachingService, fileCRUD, this, nodeService);
        streamingClient.setHttpCompliance(compliance);
        revalidationClient =
                new AssetClient(converterService, pool, getByteBufferPool(), config.debug(),
                        cachingService, fileCRUD, this, nodeService);
        revalidationClient.setHttpCompliance(compliance);
    }

    public AssetClient getRevalidationClient() {
        return revalidationClient;
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration configuration) throws Exception {
        // On the first call there is no previous configuration, so the enabled-toggle branch below
        // is skipped.
        SpeedKitConfig currentSKConfig = runtimeConfig == null ? null: runtimeConfig.getSpeedKit();
        SpeedKitConfig newSKConfig = configuration.getSpeedKit();
        boolean needsUpdate = !newSKConfig.equals(currentSKConfig);

        // Clients are rebuilt only when the Speed Kit section changed, because configureClient
        // stops and restarts each client.
        if (needsUpdate) {
            configureClient(streamingClient, newSKConfig, false);
            configureClient(revalidationClient, newSKConfig, true);
            streamingClient.setRequestTimeout(newSKConfig.getStreamingTimeout());
            revalidationClient.setRequestTimeout(newSKConfig.getRevalidationBatchTimeout());
            int trackedRequests = newSKConfig.getErrorTrackingWindowSize();
            // The error rate is a fraction of the window, truncated to an int: a window of 100
            // with rate 0.05 allows 5 errors.
            int allowedErrors = (int) (newSKConfig.getErrorTrackingErrorRate() * trackedRequests);
            // A fresh counter is created, so any errors counted under the old settings are
            // dropped.
            this.cssErrorCounter = new MovingErrorCounter(trackedRequests, allowedErrors);
            this.errorTrackingCircuitBreaker = newSKConfig.isErrorTrackingCircuitBreaker();
        }

        // When Speed Kit is switched on or off, the Bloom filter is invalidated. When it is
        // switched off, the whole app is also invalidated and a warning is sent.
        if (currentSKConfig != null && currentSKConfig.isEnabled() != newSKConfig.isEnabled()) {
            cachingService.invalidateBloomFilter();

            if (!newSKConfig.isEnabled()) {
                invalidationService.invalidateApp();

                LOG.warn("Speed Kit has been disabled.");
                notificationService.warn("Deactivated Speed Kit!", "Speed Kit has been disabled.");
            }
        }

        this.minMaxAge = configuration.getSpeedKit().getMinMaxAge();

        // Stored last, so isSpeedKitEnabled reports the old state until all the steps above have
        // finished.
        runtimeConfig = configuration;
    }

    @Override
    public synchronized void doStop() throws Exception {
        streamingClient.stop();
        revalidationClient.stop();
    }

    @Override
    public synchronized void doStart() throws Exception {
        streamingClient.start();
        revalidationClient.start();
    }

    /**
     * The client must be stopped before its SSL, authentication, variation, concurrency and origin
     * settings change, and it is started again at the end. The configured authentications are
     * copied into a mutable list, and one entry built from the single HTTP auth fields is appended
     * to it.
     */
    private void configureClient(AssetClient assetClient, SpeedKitConfig newConfig, boolean isRevalidationClient) throws Exception {
        List<Authentication> authentications = new ArrayList<>(Arrays.<Authentication>asList(newConfig.getAuthentications()));
        authentications.add(new Authentication(newConfig.getHttpAuthUser(), newConfig.getHttpAuthPass(), newConfig
                .getHttpAuthURI(), newConfig.getHttpAuthType()));

        assetClient.stop();

        assetClient.getSslContextFactory().setTrustAll(newConfig.isTrustAllCertificates());
        // Excludes every cipher suite whose name contains _CHACHA20_.
        assetClient.getSslContextFactory().addExcludeCipherSuites("^.*_CHACHA20_.*$");

        assetClient.setAuthentications(authentications);
        assetClient.setVariations(newConfig.getVariations());

        int maxConcurrentBackendRequest = isRevalidationClient ?
                newConfig.getMaxConcurrentRevalidationRequests() :
                newConfig.getMaxConcurrentStreamingRequests();
        assetClient.setMaxConcurrentBackendRequests(maxConcurrentBackendRequest);

        assetClient.setOriginMap(newConfig.getOriginMap());
        assetClient.start();
    }

    /**
     * Reads the volatile field once, so the null checks and the enabled check all use the same
     * configuration.
     */
    public boolean isSpeedKitEnabled() {
        RuntimeConfiguration config = runtimeConfig;
        return config != null && config.getSpeedKit() != null && config.getSpeedKit().isEnabled();
    }

    private ByteBufferPool getByteBufferPool() {
        return fileService.getByteBufferPool();
    }

    /**
     * The insert runs on the shared thread pool. An ObjectExists error is only logged and counts
     * as success. Any other failure is logged and rethrown as a CompletionException, so the future
     * handed to Retryer.callWithBackoff completes exceptionally.
     */
    public void asyncInsertDBObject(final OSpeedKitAsset oSpeedKitAsset) {
        Supplier<CompletableFuture<Void>> cb = () -> CompletableFuture.runAsync(() -> {
                try {
                    crud.insert(oSpeedKitAsset.getRef(), oSpeedKitAsset, UserInfo.ROOT);
                } catch (ObjectExists exists) {
                    LOG.info("Asset already exists {}", oSpeedKitAsset.getRef().getAsPath());
                } catch (Throwable e) {
                    LOG.warn("Unable to save speed kit asset {} in database: {}",
                            oSpeedKitAsset.getRef().getAsPath(), oSpeedKitAsset.toString(), e);
                    throw new CompletionException(e);
                }
            }, queuedThreadPool);

        Retryer.callWithBackoff(0, cb);
    }

    /**
     * Builds a record either from scratch or from a clone of oldAsset; oldAsset itself is never
     * modified. A new record's id is the asset URI hash. Response data is applied only when a
     * result without error is given. Revalidation IDs and the instant flag are cleared in every
     * case.
     */
    public OSpeedKitAsset createDBMetadata(AssetStorageStreamResult result, OSpeedKitAsset oldAsset) {
        if (result == null && oldAsset == null) {
            throw new IllegalArgumentException("Result or asset must be set.");
        }

        final OSpeedKitAsset asset;
        if (oldAsset == null) {
            ObjectRef ref = ObjectRef.of(Bucket.SPEED_KIT_ASSET, new ObjectId(result.getAssetURI().getHash()), Version.NONE);

            try {
                asset = schema.getClass(Bucket.SPEED_KIT_ASSET).<OSpeedKitAsset>newInstance(ref, ObjectAcl.createDefault());
            } catch (BucketNotFound bucketNotFound) {
                throw new RuntimeException(bucketNotFound);
            }
        } else {
            asset = (OSpeedKitAsset) oldAsset.clone();
        }

        if (result != null && !result.hasError()) {
            applyResponseData(result, asset);
        }

        asset.setRevalidationIDs(null);
        asset.setIsInstant(null);

        LocalDateTime expiresAt = asset.getExpiresAt();
        // Expiry floor: with minMaxAge 60, an asset that has no expiry, or that expires in 10
        // seconds, gets now plus 60 seconds instead.
        LocalDateTime minExpiresAt = LocalDateTime.now(Clock.systemUTC()).plusSeconds(minMaxAge);

        if (expiresAt == null || minExpiresAt.isAfter(expiresAt)) {
            asset.setExpiresAt(minExpiresAt);
        }

        return asset;
    }

    /**
     * Copies origin metadata from the response headers and file metadata onto the asset.
     */
    private void applyResponseData(AssetStorageStreamResult result, OSpeedKitAsset asset ) {
        HttpFields headers = result.getResponse().getHeaders();


        // An empty ETag is stored as null.
        asset.setOriginETag(Strings.emptyToNull(headers.get(HttpHeader.ETAG)));

        try {
            // A missing or unparsable Last-Modified header, or a MIME type that cannot be mapped,
            // leaves the previous value unchanged.
            asset.setOriginLastModified(LocalDateTime.parse(headers.get(HttpHeader.LAST_MODIFIED),
                    DateTimeFormatter.RFC_1123_DATE_TIME));
        } catch (Exception e) {}

        try {
            asset.setContentType(ContentType.fromMediaType(result.getFileMetadata().getMimeType()).toString());
        } catch (Exception e) {}
        asset.setURL(result.getAssetURI().getURL());
        asset.setVariation(result.getAssetURI().getVariation().name());
        asset.setAssetOrigin(result.getAssetURI().getOriginHeader());

        // A response with no usable max-age sets the expiry to null; createDBMetadata then
        // replaces it with the minimum expiry.
        asset.setExpiresAt(calculateExpiration(headers.get(HttpHeader.AGE), headers.get(HttpHeader.CACHE_CONTROL)));

        // Media type, revalidation time and content hash are set only when the result was actually
        // written to storage.
        if (result.isWritten()) {
            // A file whose custom status metadata equals this code is recorded with the media type
            // "redirect" instead of its MIME base type.
            if (Integer.toString(231).equals(result.getFileMetadata().getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_STATUS))) {
                asset.setMediaType("redirect");
            } else {
                asset.setMediaType(result.getFileMetadata().getMimeType().getBaseType().toString());
            }
            asset.setRevalidatedAt(LocalDateTime.now(Clock.tickMillis(ZoneOffset.UTC)));
            asset.setContentHash(result.getFileMetadata().getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_CONTENT_HASH));
        }
    }

    /**
     * Expiry is the current UTC time plus max-age minus Age. For example, "public, max-age=600"
     * with Age 120 gives now + 480 seconds. A missing or non-numeric Age counts as 0. The result
     * is null when Cache-Control is absent, has no max-age, or its value does not fit a long.
     */
    private LocalDateTime calculateExpiration(String ageHeader, String ccHeader) {
        if (ccHeader == null) {
            return null;
        }
        Matcher matcher = MAX_AGE.matcher(ccHeader);

        if (matcher.find() && matcher.groupCount() == 1) {
            String strVal = matcher.group(1);

            if (Strings.isNullOrEmpty(strVal)) {
                return null;
            }

            long age = 0;
            try {
                age = Long.parseLong(ageHeader);
            } catch (Exception e) {
                // Ignore
            }

            try {
                long maxAge = Long.parseLong(strVal);
                return LocalDateTime.now(Clock.systemUTC()).plusSeconds(maxAge - age);
            } catch (Exception ignored) {}
        }

        return null;
    }

    /**
     * Because && binds tighter than ||, a request counts as CSS if its Accept header contains
     * text/css or its path ends in .css in any case.
     */
    public static boolean isCSSRequest(AssetURI assetURI, Request request) {
        String acceptHeader = request.getHeader(HttpHeader.ACCEPT.name());
        return acceptHeader != null && acceptHeader.contains("text/css") ||
            assetURI.getRequestURI().getPath().toLowerCase().endsWith(".css");
    }

    public AssetStreamFutures streamToFileStorageAndClient(AssetURI assetURI, Request request, Response response) {
        AssetStreamFutures responseFuture = streamingClient.streamToFileStorageAndClient(assetURI, request, response);

        // The CSS check runs on the derived future from handle, so it does not change the futures
        // returned to the caller. Any failure of the streaming future counts as an error.
        responseFuture.getAssetClientStreamResultFuture().handle((result, err) -> {
            this.checkForCSSError(assetURI, request, err != null);
            return result;
        });

        return responseFuture;
    }

    /**
     * Counts only CSS requests, and only while Speed Kit is enabled. Once the threshold is
     * exceeded, this is checked again on every later CSS request.
     */
    private void checkForCSSError(AssetURI assetURI, Request request, boolean isError) {
        if (this.isSpeedKitEnabled()) {
            if (isCSSRequest(assetURI, request)) {
                if (isError) {
                    this.cssErrorCounter.observeError();
                } else {
                    this.cssErrorCounter.observeOK();
                }

                if (this.cssErrorCounter.hasExceededThreshold()) {
                    String slackMessage;

                    // With the circuit breaker on, Speed Kit is disabled by writing an updated
                    // configuration through StateService. If that write fails, the message is
                    // replaced with the failure text, and the warning below is still sent.
                    if (this.errorTrackingCircuitBreaker) {
                        slackMessage = String.format(
                            "Deactivating Speed Kit, because more than %d of the last %d streaming CSS requests were answered with error status codes!",
                            this.cssErrorCounter.getAllowedErrors(), this.cssErrorCounter.getWindowSize()
                        );

                        try {
                            RuntimeConfiguration runtimeConfig = this.stateService.getConfiguration();
                            runtimeConfig.getSpeedKit().setEnabled(false);
                            stateService.updateConfiguration(runtimeConfig);
                        } catch (RestException e) {
                            slackMessage = "Speed Kit could not be deactivated!";
                            LOG.error(slackMessage, e);
                            notificationService.error("Speed Kit Deactivation Failed!", slackMessage);
                        }
                    } else {
                        slackMessage = String.format(
                            "More than %d of the last %d streaming CSS requests were answered with error status codes! Automatic deactivation is disabled.",
                            this.cssErrorCounter.getAllowedErrors(), this.cssErrorCounter.getWindowSize()
                        );
                    }

                    LOG.warn(slackMessage);
                    notificationService.warn("Broken Speed Kit Installation!", slackMessage);
                }
            }
        }
    }

    public FileCRUD getFileCRUD() {
        return fileCRUD;
    }

    /**
     * A hash URI is first resolved by loading its stored asset, so the read is reported under the
     * real URI's Bloom filter key. Load or report failures are logged at info level and otherwise
     * dropped.
     */
    public void reportReadAsync(AssetURI assetURI, long ttl) {
        Runnable doReportRead = () -> {
            AssetURI reportAssetURI = assetURI;

            if (assetURI.isHashURI()) {
                try {
                    reportAssetURI = AssetURI.create(crud.<OSpeedKitAsset>load(assetURI.toObjectRef(), UserInfo.ROOT));
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }

            cachingService.reportRead(reportAssetURI.getBloomFilterKey(), ttl);
        };

        CompletableFuture.runAsync(doReportRead, queuedThreadPool)
                .exceptionally(e -> {
                    LOG.info("Unable to report read for URI {}", assetURI.getHash(), e);
                    return null;
                });
    }

    /**
     * Parses a JSON job status into revalidation statuses keyed by revalidation id and merges them
     * into map. When onlyInstant is set, only statuses whose filter is instant are merged.
     */
    public void updateStatusMap(Map<String, AssetRevalidationStatus> map, String statusMessage, boolean onlyInstant) {
        if (!onlyInstant) {
            LOG.debug("Got job status: {}", statusMessage);
        }

        JsonObject json = JsonFormat.GSON.fromJson(statusMessage, JsonObject.class);

        Map<String, AssetRevalidationStatus> assetStatus = converterService
                .toObject(JsonElement.class, AssetRevalidationService.REVALIDATION_STATUS_TYPE, json);

        assetStatus.forEach((revId, revStatus) -> {
            if (!onlyInstant || revStatus.getAssetFilter().isInstant()) {
                // A new status replaces an entry only if there is none yet or the stored one is
                // still RUNNING, so a finished status is never overwritten.
                map.compute(revId, (key, val) -> val == null || val.getState() == AssetRevalidationStatus.State.RUNNING ?
                        revStatus : val);
            }
        });

        // Runs asynchronously on the pool. It removes non-running entries whose start lies more
        // than one day back, and failures are only logged.
        CompletableFuture.runAsync(() -> {
            Instant fourDaysAgo = Instant.now().minus(1, ChronoUnit.DAYS);
            map.values().removeIf(v -> v.getState() != AssetRevalidationStatus.State.RUNNING &&
                    v.getStartedAt().isBefore(fourDaysAgo));
        }, queuedThreadPool)
                .exceptionally(e -> {
                    LOG.warn("Unable to clean refresh job map", e);
                    return null;
                });
    }

    public boolean isHTML(MediaType mediaType, String fileName) {
        return fileService.isHTML(mediaType, fileName);
    }

    /**
     * Sends the asset list to the node module registered under the Speed Kit revalidated code
     * bucket. Nothing is sent if no such module exists or the list is empty. The send does not
     * block, and a failure is only logged.
     */
    public void callRevalidatedNodeModule(List<OSpeedKitAsset> assets) {
        boolean hasCode = nodeService.hasCode(CodeType.MODULE, Bucket.SPEED_KIT_REVALIDATED_CODE);

        if (hasCode && !assets.isEmpty()) {
            EntityType<List> entityType = EntityType.of(List.class, OObject.class);
            NodeRequest<List> req = nodeService.newCodeRequest(entityType, CodeType.MODULE, Bucket.SPEED_KIT_REVALIDATED_CODE, UserInfo.ROOT);
            req.content(assets);

            nodeService.send(req, Void.class).exceptionally(e -> {
                LOG.warn("Unable to notify revalidation handler", e);
                return null;
            });
        }
    }
}
