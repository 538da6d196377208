/*
 * Tracks which cached keys may have gone stale in an expiring Bloom filter, and writes the HTTP
 * caching headers (Cache-Control, Age, surrogate key and control, ETag) that let browsers and a
 * CDN keep responses. configure must run before doStart: it sets the filter location and the
 * enabled flag, and doStart then builds a Redis or in-memory filter, or for the "migratable"
 * scheme subscribes to subscriber-count updates so migrateBloomFilterState can switch between the
 * two. Read and write reports go through withBloomFilter, which runs them under the read lock or
 * queues them while a migration holds the write lock. commitConfigurationUpdate swaps in new TTL
 * limits and estimators through volatile fields that request threads read. Writes that hit a
 * tracked key purge surrogate keys and "/bloomfilter" through InvalidationService.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.events.MatchType;
import info.quavilor.events.StreamingQuery;
import info.quavilor.events.pubsub.ActiveList;
import info.quavilor.events.pubsub.ActiveListMemory;
import info.quavilor.events.pubsub.provider.ObjectProvider;
import info.quavilor.events.pubsub.query.QueryMetrics;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.types.data.Cachable;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetURI;
import info.quavilor.server.caching.GeniusTTLEstimator;
import info.quavilor.server.caching.IntervalTTLEstimator;
import info.quavilor.server.caching.TTLEstimation;
import info.quavilor.server.caching.TTLEstimator;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.services.caching.BloomFilterAvailabilityWrapper;
import info.quavilor.server.services.listeners.ConnectionStatusListener;
import info.quavilor.server.services.node.NodeResponse;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilter;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilterMemory;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilterPureRedis;
import quavilor.bloomfilter.memory.BloomFilterMemory;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingService extends Service implements ConnectionStatusListener {

    /**
     * ensureEmptyCachingHeaders treats a Cache-Control header equal to this exact value as not yet
     * set, so it does not warn about it.
     */
    public static final String NO_CACHE = "no-cache, no-store, max-age=0";
    private static final Logger LOG = LoggerFactory.getLogger(CachingService.class);
    private QueuedThreadPool pool;
    private InvalidationService invalidationService;
    private ExpiringBloomFilter<String> bloomFilter;
    private double quantile;
    private boolean eventsEnabled;
    private boolean clientCaching;
    private boolean cdnCaching;
    private String app;
    private final AtomicLong fpRateCounter = new AtomicLong();
    private CompletableFuture<Double> fpRate;
    private String apiBasePath;

    /**
     * Starts as NONE, so isAvailable is false until a filter is created; onDisconnected sets it
     * back to NONE.
     */
    private BloomFilterState bloomFilterState = BloomFilterState.NONE;
    private StateService stateService;
    private QuavilorConfiguration.BloomFilterConfig bloomConfig;
    /**
     * When true, the Redis filter is used directly; when false, createBloomFilter and migration
     * wrap it in BloomFilterAvailabilityWrapper.
     */
    private boolean preferConsistency = false;
    private URI uri;
    /**
     * Written from the StateService subscription callback and read by request threads, hence
     * volatile.
     */
    private volatile String cachingId;
    /**
     * Holds operations that withBloomFilter could not run because the write lock was held. null
     * means no queue is open, and writeQueuesToBloomFilter sets it to null after replaying it.
     * onDisconnected and migrateBloomFilterState create a new list when it is null.
     */
    private List<Runnable> operationQueue = new ArrayList<>();
    /**
     * Report operations take the read lock without blocking. Migration and disconnect take the
     * write lock, so no report runs against a filter that is being swapped.
     */
    private final ReentrantReadWriteLock migrationLock = new ReentrantReadWriteLock();
    /**
     * Guards operationQueue, so an operation cannot be added between a replay and the moment the
     * queue is set to null.
     */
    private final Object flushLock = new Object();
    private QuavilorConfiguration.CachingConfig quavilorCacheConfig;

    /**
     * These fields are replaced as a whole by commitConfigurationUpdate. Each read sees either the
     * old settings or the new ones.
     */
    private volatile RuntimeConfiguration.CachingConfig runtimeCacheConfig;
    private volatile TTLEstimator ttlEstimatorObject;
    private volatile TTLEstimator ttlEstimatorFile;
    private volatile TTLEstimator ttlEstimatorAssetAll;
    private volatile TTLEstimator ttlEstimatorAssetHtml;

    private volatile long defaultTTL;
    private volatile long minTTL;
    private volatile long maxTTL;
    private volatile int connectResourceTTL;
    private volatile int connectResourceTTLClient;

    private volatile long bloomFilterTTL;
    private volatile long bloomFilterStaleWhileRevalidate;

    /**
     * Set in the constructor when an ActiveList binding exists, or in commitConfigurationUpdate
     * when the configured location is in-memory. While it is null, reportQuery and
     * reportInvalidation return early.
     */
    private volatile ActiveList<String> activeList;

    @Override
    public void onConnected() {
        stateService.broadcastMessage("/subscription/status", "HELLO");
    }

    @Override
    public synchronized void onDisconnected() {
        bloomFilterState = BloomFilterState.NONE;
        migrationLock.writeLock().lock();
        try {
            if (operationQueue == null) {
                operationQueue = new ArrayList<>();
            }
            bloomFilter = null;
        } finally {
            migrationLock.writeLock().unlock();
        }
    }

    /**
     * Builds an in-memory filter with the configured dimensions and every bit set, so every
     * membership test hits. BitSet.size() is the allocated capacity, which is a multiple of 64 and
     * at least builder.size(). For example, a size of 1000 allocates 1024 bits, and bits 0 to 1023
     * are set.
     */
    public BloomFilterMemory<String> getFullBloomfilter() {
        FilterBuilder builder = new FilterBuilder(bloomConfig.n(), bloomConfig.p());
        builder.gracePeriod(bloomConfig.gracePeriod());
        builder.name(app);
        builder.countingBits(bloomConfig.c());
        BitSet set = new BitSet(builder.size());
        set.set(0, set.size(), true);
        BloomFilterMemory<String> filter = new BloomFilterMemory<>(builder);
        filter.setBitSet(set);
        return filter;
    }

    public enum BloomFilterState {
        REDIS,
        INMEMORY,
        NONE
    }


    @Inject
    public CachingService(info.quavilor.rest.util.Module module, StateService stateService) {
        this.stateService = stateService;
        eventsEnabled = module.isBound(ObjectProvider.class);
        invalidationService = module.moduleInstance(InvalidationService.class);
        pool = module.moduleInstance(QueuedThreadPool.class);
        if(module.isBound(ActiveList.class)) {
            LOG.debug("Using Redis Active list.");
            activeList = module.moduleInstance(ActiveList.class);
        }
    }

    @Override
    protected void doStart() {
        if (isEnabled()) {
            subscribeAndPublishCachingId();
            switch (uri.getScheme()) {
                case "redis":
                    initializeRedisBloomFilter();
                    break;
                case "memory":
                    initializeInMemoryBloomFilter();
                    break;
                case "migratable":
                    initializeMigratableBloomFilter();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown bloomfilter storage location " + uri.getScheme());
            }
        }
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
        if(runtimeCacheConfig != null && !runtimeCacheConfig.isConnectMicroCaching() && newConfiguration.getCaching().isConnectMicroCaching()) {
            invalidateBloomFilter();
        }

        runtimeCacheConfig = newConfiguration.getCaching();
        connectResourceTTL = runtimeCacheConfig.getConnectResourceTTL();
        connectResourceTTLClient = runtimeCacheConfig.getConnectResourceTTLClient();
        defaultTTL = runtimeCacheConfig.getTTL();
        minTTL = runtimeCacheConfig.getMinCacheableTTL();
        maxTTL = runtimeCacheConfig.getMaxTTL();
        bloomFilterTTL = runtimeCacheConfig.getBloomFilterTTL();
        bloomFilterStaleWhileRevalidate = runtimeCacheConfig.getBloomFilterStaleWhileRevalidate();
        // Objects and files use GeniusTTLEstimator with separate settings; assets use
        // IntervalTTLEstimator, with a separate set of parameters for HTML.
        ttlEstimatorObject = new GeniusTTLEstimator(
                runtimeCacheConfig.getAlpha(),
                runtimeCacheConfig.getTTL(),
                runtimeCacheConfig.getMinTTL(), runtimeCacheConfig.getMaxTTL(),
                runtimeCacheConfig.getMinCacheableTTL()
        );
        ttlEstimatorFile = new GeniusTTLEstimator(
                runtimeCacheConfig.getFileAlpha(),
                runtimeCacheConfig.getFileTTL(),
                runtimeCacheConfig.getFileMinTTL(), runtimeCacheConfig.getFileMaxTTL(),
                runtimeCacheConfig.getFileMinCacheableTTL()
        );

        ttlEstimatorAssetAll = new IntervalTTLEstimator(
            runtimeCacheConfig.getAssetTTL(), runtimeCacheConfig.getAssetSlackTTL(),
            runtimeCacheConfig.getAssetAlpha(), runtimeCacheConfig.getAssetMinTTL(), runtimeCacheConfig.getAssetMaxTTL()
        );
        ttlEstimatorAssetHtml = new IntervalTTLEstimator(
            runtimeCacheConfig.getHtmlTTL(), runtimeCacheConfig.getHtmlSlackTTL(),
            runtimeCacheConfig.getHtmlAlpha(), runtimeCacheConfig.getHtmlMinTTL(), runtimeCacheConfig.getHtmlMaxTTL()
        );

        // Query caching needs a filter, an event provider and the static query-caching flag. An
        // in-memory active list replaces the injected one only when the configured location has
        // the "memory" scheme; otherwise the instance bound in the constructor is kept and
        // reconfigured.
        if (isEnabled() && eventsEnabled && quavilorCacheConfig.queryCaching()) {
            if(quavilorCacheConfig.getActiveListLocation().getScheme().equals("memory")) {
                LOG.debug("Using in-memory Active list.");
                activeList = new ActiveListMemory<>(quavilorCacheConfig.getAllowedQueries(), runtimeCacheConfig.getAlpha(), 6, quavilorCacheConfig.getMinimalReadInterval());
            }
            activeList.setInvalidationWeight(quavilorCacheConfig.getInvalidationWeight());
            activeList.setQueryCapacity(quavilorCacheConfig.getAllowedQueries());
            activeList.setTTLUpdateAlpha(runtimeCacheConfig.getAlpha());
        }
    }

    @Override
    protected void doStop() {
        stateService.unsubscribeOnSubscriberCountUpdate();
        stateService.broadcastMessage("/subscription/status", "BYE");
    }

    @Override
    public void configure(QuavilorConfiguration configuration) throws Exception {
        app = configuration.app();
        apiBasePath = configuration.apiBasePath();
        quavilorCacheConfig = configuration.caching();
        clientCaching = quavilorCacheConfig.isClientCaching();
        cdnCaching = quavilorCacheConfig.isCdnCaching();
        bloomConfig = configuration.bloomfilter();
        quantile = quavilorCacheConfig.getPoissonQuantile();
        preferConsistency = configuration.preferConsistency();
        uri = bloomConfig.location();
        setEnabled(uri != null && bloomConfig.enabled());
    }

    public String getCachingId() {
        return cachingId;
    }

    public Map<String, String> getBloomFilterState() {
        return Map.of("bloomFilterState", bloomFilterState.toString());
    }

    public boolean isAvailable() {
        return bloomFilterState != BloomFilterState.NONE;
    }

    /**
     * Picks the filter from the cluster size. From NONE, a count of exactly 1 first hard-resets
     * (clears any filter, issues a new caching id and purges the app) and then builds an in-memory
     * filter; any other count builds a Redis filter. From INMEMORY, a count above 1 migrates to
     * Redis; from REDIS, a count of 1 or less migrates to memory. For example, a count going 1 to
     * 3 to 1 goes INMEMORY, then REDIS, then INMEMORY.
     */
    private synchronized void migrateBloomFilterState(int subscriberCount) {
        // This builder only serves the two migration branches; the first-time branch builds its
        // own through createBloomFilter. Counting bits are added only for the in-memory target.
        FilterBuilder builder = new FilterBuilder(bloomConfig.n(), bloomConfig.p());
        builder.gracePeriod(bloomConfig.gracePeriod());
        builder.name(app);
        long start = System.currentTimeMillis();
        migrationLock.writeLock().lock();
        try {
            if (operationQueue == null) {
                operationQueue = new ArrayList<>();
            }
            if (bloomFilterState == BloomFilterState.NONE) {
                if (subscriberCount == 1) {
                    hardResetBloomFilterCache();
                    createBloomFilter(BloomFilterState.INMEMORY);
                } else {
                    createBloomFilter(BloomFilterState.REDIS);
                }
            } else if (subscriberCount > 1) {
                if (bloomFilterState == BloomFilterState.INMEMORY) {
                    LOG.info("Migrating from in-memory bloomfilter to Redis-backed bloomfilter.");
                    builder.redisHost(bloomConfig.location().getHost());
                    builder.redisPort(bloomConfig.location().getPort());
                    ExpiringBloomFilterPureRedis pureRedisBloomfilter = new ExpiringBloomFilterPureRedis(builder);
                    // The new Redis filter takes over the in-memory filter's contents before it
                    // replaces bloomFilter, so tracked keys survive the switch.
                    pureRedisBloomfilter.migrateFrom(bloomFilter);
                    if (preferConsistency) {
                        bloomFilter = pureRedisBloomfilter;
                    } else {
                        bloomFilter = new BloomFilterAvailabilityWrapper<>(pureRedisBloomfilter, builder);
                    }
                    bloomFilterState = BloomFilterState.REDIS;
                }
            } else if (bloomFilterState == BloomFilterState.REDIS) {
                LOG.info("Migrating from Redis-backed bloomfilter to in-memory bloomfilter.");
                builder.countingBits(bloomConfig.c());
                ExpiringBloomFilterMemory<String> bloomFilterMemory = new ExpiringBloomFilterMemory<>(builder);
                // Keeps the Redis filter so it can be cleared after the swap. A failed clear is
                // only logged, because the in-memory filter is already in place.
                ExpiringBloomFilter<String> currentBloomFilter = bloomFilter;
                bloomFilterMemory.migrateFrom(currentBloomFilter);
                bloomFilter = bloomFilterMemory;
                bloomFilterState = BloomFilterState.INMEMORY;
                try {
                    currentBloomFilter.clear();
                } catch (Exception e) {
                    LOG.warn("Clearing Redis BloomFilter failed with error.", e);
                }
            }
            // Replays the queued reports against the new filter while the write lock is still
            // held. This runs on every update, even when no transition happened, and it leaves the
            // queue null.
            writeQueuesToBloomFilter();
        } finally {
            migrationLock.writeLock().unlock();
            // The finally block releases the lock and logs the elapsed time even when the
            // migration throws.
            LOG.info("Blommfilter migration completed after {}ms.", (System.currentTimeMillis()-start));
        }
    }

    /**
     * Runs each queued operation in arrival order and then closes the queue. flushLock keeps
     * withBloomFilter from adding to the list during the replay. The only caller creates the list
     * first, so it is never null here.
     */
    private void writeQueuesToBloomFilter() {
        synchronized(flushLock) {
            LOG.info("Starting to write back the queue: " + operationQueue.size() + " entries.");
            operationQueue.forEach(Runnable::run);
            operationQueue = null;
        }
    }

    private void purgeApp() {
        invalidationService.invalidateApp();
    }

    private void subscribeAndPublishCachingId() {
        // The field is assigned only by the subscription callback; when no id is stored yet, a
        // fresh UUID is published through setCachingId rather than written here.
        stateService.subscribeOnCachingIdUpdate(cachingId -> this.cachingId = cachingId);
        cachingId = stateService.getCachingId();
        if(cachingId == null) {
            stateService.setCachingId(generateCachingId());
        }
    }

    private void initializeRedisBloomFilter() {
        createBloomFilter(BloomFilterState.REDIS);
    }

    private void initializeInMemoryBloomFilter() {
        createBloomFilter(BloomFilterState.INMEMORY);
    }

    private void initializeMigratableBloomFilter() {
        // Registering as ConnectionStatusListener is what drives onConnected and onDisconnected
        // for this scheme.
        stateService.subscribeOnSubscriberCountUpdate(this::migrateBloomFilterState);
        stateService.subscribeOnConnectionStatus(this);
    }

    @SuppressWarnings("unchecked")
    private void createBloomFilter(BloomFilterState bloomFilterState) {
        FilterBuilder builder = new FilterBuilder(bloomConfig.n(), bloomConfig.p());
        builder.gracePeriod(bloomConfig.gracePeriod());
        builder.name(app);
        if (bloomFilterState == BloomFilterState.INMEMORY) {
            LOG.info("Initializing in-memory bloomfilter.");
            builder.countingBits(bloomConfig.c());
            bloomFilter = new ExpiringBloomFilterMemory<>(builder);
            this.bloomFilterState = BloomFilterState.INMEMORY;
        } else {
            LOG.info("Initializing Redis-backed bloomfilter.");
            builder.redisHost(uri.getHost());
            builder.redisPort(uri.getPort());
            if (preferConsistency) {
                bloomFilter = new ExpiringBloomFilterPureRedis(builder);
            } else {
                bloomFilter = new BloomFilterAvailabilityWrapper<>(new ExpiringBloomFilterPureRedis(builder), builder);
            }
            this.bloomFilterState = BloomFilterState.REDIS;
        }
    }

    public long getMaxTtl() {
        return maxTTL;
    }
    
    public boolean isStale(Ref ref) {
        // With no filter, no key counts as stale. The field is read once, as a disconnect clears it.
        ExpiringBloomFilter<String> filter = bloomFilter;
        return filter != null && filter.contains(ref.getAsPath());
    }

    public ExpiringBloomFilter<String> getBloomFilter() {
        return bloomFilter;
    }

    public long getDefaultTtl() {
        return defaultTTL;
    }

    private void withBloomFilter(Runnable reportOperation) {
        // tryLock on the read lock fails only while a migration or disconnect holds the write
        // lock. The caller then does not block: the operation is queued under flushLock and runs
        // later during the replay. If the queue is null because a writer has just finished
        // replaying, the loop retries tryLock until the writer releases. Each operation runs once,
        // either now or from the queue.
        while(!migrationLock.readLock().tryLock()) {
            synchronized (flushLock) {
                if (operationQueue == null) {
                    continue;
                }
                operationQueue.add(reportOperation);
            }
            return;
        }
        try {
            reportOperation.run();
        } finally {
            migrationLock.readLock().unlock();
        }
    }

    public void reportWrite(String bloomFilterKey, String surrogateKey) {
        reportWrites(List.of(bloomFilterKey), List.of(surrogateKey));
    }

    /**
     * Surrogate keys are purged on every call. The shared "/bloomfilter" key is purged once if any
     * filter key was already present. For example, keys [a, b] with results [false, true] give one
     * purge. Without an InvalidationService nothing is purged.
     */
    public void reportWrites(List<String> bloomFilterKeys, List<String> surrogateKeys) {
        withBloomFilter(() -> {
            // bloomFilter is read when the lambda runs, not when it is queued, so a queued report
            // uses the filter that migration installed.
            boolean invalidate = bloomFilter != null && bloomFilter.reportWrites(bloomFilterKeys).stream().anyMatch(t -> t);
            if(invalidationService != null) {
                invalidationService.invalidateKeys(surrogateKeys);
                if (invalidate) {
                    invalidateBloomFilter();
                }
            }
        });
    }

    /**
     * Filter keys are the plain paths and surrogate keys are the encoded paths, in the same order
     * as refs.
     */
    public void reportWrites(List<? extends Ref> refs){
        List<String> paths = refs.stream().map(Ref::getAsPath).collect(Collectors.toList());
        List<String> encodedPaths = refs.stream().map(Ref::getEncodedPath).collect(Collectors.toList());
        reportWrites(paths, encodedPaths);
    }

    public void reportWrite(Ref ref) {
        withBloomFilter(() -> {
            boolean invalidate = bloomFilter != null && bloomFilter.reportWrite(ref.getAsPath());
            if(invalidationService != null) {
                invalidationService.invalidate(ref.getEncodedPath());
                if (invalidate) {
                    invalidateBloomFilter();
                }
            }
        });

    }

    public void reportRead(Ref object, long ttl) {
        reportRead(object.getAsPath(), ttl);
    }

    /**
     * ttl is passed to the filter in seconds; with no filter the report is dropped.
     */
    public void reportRead(String path, long ttl) {
        withBloomFilter(() -> {
            if (bloomFilter != null) {
                bloomFilter.reportRead(path, ttl, TimeUnit.SECONDS);
            }
        });
    }

    public void reportInsert(Ref object) {
    }

    public void reportBucketUpdate(Bucket bucket) {
        invalidationService.invalidateKey(bucket.getPath());
    }

    public void reportFileBucketUpdate(Bucket bucket) {
        invalidationService.invalidateKey(bucket.getAsFile().getPath());
    }

    /**
     * A bulk update is unpacked one level deep. Only the listed operations mark their bucket, and
     * the set removes duplicates, so two field changes on one bucket purge its DB path once. The
     * schema key is purged on every call, whatever the operations were.
     */
    public void reportSchemaUpdate(SchemaUpdate schemaUpdate) {
        Set<Bucket> invalidationSet = new HashSet<>();
        List<SchemaUpdate> updates;
        if (schemaUpdate.getOperation() == SchemaUpdate.Operation.bulk) {
            updates = ((SchemaUpdate.BulkUpdate) schemaUpdate).getUpdates();
        } else {
            updates = Collections.singletonList(schemaUpdate);
        }
        for (SchemaUpdate update : updates) {
            switch (update.getOperation()) {
                case addField:
                case renameField:
                case deleteField:
                case upcastField:
                case addClass:
                case updateClassAcl:
                    invalidationSet.add(update.getBucket());
                    break;
            }
        }
        for (Bucket bucket : invalidationSet) {
            invalidationService.invalidateKey(bucket.getAsDB().getPath());
        }
        invalidationService.invalidateKey(Bucket.BucketType.schema.path());
    }

    public void dependsOnSchema(Response response) {
        addSurrogateKey(response, Bucket.BucketType.schema.path());
    }

    public void dependsOnBucket(Response response, Bucket bucket) {
        addSurrogateKey(response, bucket.getPath());
    }

    public void dependsOnIndexHTML(Response response, Request request) {
        addSurrogateKey(response, createUrlKey(request) + "/index.html");
    }

    public void  addSurrogateKey(Response response, Request request) {
        addSurrogateKey(response, createUrlKey(request));
    }

    /**
     * Builds a space-separated header and prefixes each key with "/" + app. For example, with app
     * "demo", no existing header and keys "x" and "/y", the header becomes "/demo /demo/x
     * /demo/y". An existing header "K" with key "x" gives "K /demo/x". Nothing is written while
     * CDN caching is off.
     */
    public void addSurrogateKey(HttpServletResponse response, String... newKeys) {
        if(!cdnCaching) return;
        String key = response.getHeader(QuavilorHttpHeader.SURROGATE_KEY.toString());
        for(String newKey: newKeys) {
            if(!newKey.startsWith("/")) {
                newKey = "/"+newKey;
            }
            if(key == null) {
                key = "/"+app;
            }
            key = key + " ";
            key = key + "/"+app+newKey;
        }
        response.setHeader(QuavilorHttpHeader.SURROGATE_KEY.toString(), key);
    }

    /**
     * For example, hardcodedMaxTTL 60 with stale-while-revalidate 30 gives
     * "max-age=60,stale-while-revalidate=30"; a value of 0 leaves the second part out.
     */
    private void setSurrogateControl(Response response, TTLParameters ttlParameters) {
        String surrogateControl = "max-age="+ttlParameters.hardcodedMaxTTL();
        if(ttlParameters.staleWhileRevalidate()>0) {
            surrogateControl = surrogateControl + ",stale-while-revalidate="+ttlParameters.staleWhileRevalidate();
        }
        response.setHeader(QuavilorHttpHeader.SURROGATE_CONTROL.toString(), surrogateControl);
    }

    public <T extends Cachable> TTLEstimation<T> calculateTTL(T object, Long remainingTTL) {
        // remainingTTL may be null; it is passed on to the estimator as given.
        return ttlEstimatorObject.estimate(object, remainingTTL, quantile);
    }

    public long calculateTTL(String refPath, QuavilorFileMetadata fileMetadata) {
        return calculateTTL(refPath, fileMetadata, ttlEstimatorFile).getTTL();
    }

    /**
     * Blocks on the pool lookup. When the service is disabled or the path is empty, the estimator
     * receives a null remaining TTL.
     */
    private TTLEstimation<Cachable> calculateTTL(String refPath, Cachable cachable, TTLEstimator estimator) {
        CompletableFuture<Long> remainingTTL = getRemainingTTL(refPath);
        return estimator.estimate(cachable, remainingTTL.join(), quantile);
    }

    public CompletableFuture<Long> getRemainingTTL(Ref ref) {
        return getRemainingTTL(ref.getAsPath());
    }

    /**
     * The lookup runs on the thread pool, and the filter field is read once inside it. The result
     * is null when the service is disabled, the path is null or empty, or no filter exists when
     * the task runs.
     */
    public CompletableFuture<Long> getRemainingTTL(String path) {
        if(isEnabled() && !Strings.isNullOrEmpty(path)) {
            return CompletableFuture.supplyAsync(() -> {
                ExpiringBloomFilter<String> filter = bloomFilter;
                return filter == null ? null : filter.getRemainingTTL(path, TimeUnit.SECONDS);
            }, pool);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Returns null when query caching has no active list or no filter. Hinted and plain queries
     * are counted through different active-list calls.
     */
    public QueryMetrics reportQuery(String bucket, String queryID, boolean hinted) {
        if(activeList == null || bloomFilter == null) return null;
        QueryMetrics metrics;
        if(hinted) {
            metrics = activeList.reportHintedQuery(bucket, queryID);
        } else {
            metrics = activeList.reportQuery(bucket, queryID);
        }
        return metrics;
    }

    /**
     * A result that is null or larger than maxResultSize gets TTL 0 and no active-list update.
     * Otherwise the TTL comes from the metrics, then from the estimator over the loaded results,
     * then from the default, and metrics is dereferenced on that path. The key bucket + queryID
     * has no separator and must match the key reportInvalidation writes.
     */
    public long estimateTTL(QueryMetrics metrics, String bucket, String queryID, List<? extends VersionedRef> result, int maxResultSize, boolean withLoadedCachables) {
        long ttl;
        if(result != null && result.size() <= maxResultSize) {
            if (metrics.hasTTL()) {
                ttl = metrics.getTTLValue(TimeUnit.SECONDS);
            } else if (withLoadedCachables) {
                ttl = ttlEstimatorObject.getTTL(quantile, (List) result, TimeUnit.SECONDS);
            } else {
                ttl = getDefaultTtl();
            }
            if (pool != null) {
                // The active-list update and the filter read go to the pool when one exists, so
                // the caller does not wait on them. This path bypasses withBloomFilter and uses a
                // local copy of the filter.
                pool.execute(() -> activeList.update(bucket, queryID, metrics, result.size(), ttl));
            } else {
                activeList.update(bucket, queryID, metrics, result.size(), ttl);
            }
        } else {
            ttl = 0;
        }
        long normalizedTtl = normalizeTTL(ttl);
        ExpiringBloomFilter<String> filter = bloomFilter;
        if(normalizedTtl > 0 && filter != null) {
            if (pool != null) {
                pool.execute(() -> filter.reportRead(bucket + queryID, normalizedTtl, TimeUnit.SECONDS));
            } else {
                filter.reportRead(bucket + queryID, normalizedTtl, TimeUnit.SECONDS);
            }
        }
        return normalizedTtl;
    }

    public void reportInvalidation(String bucket, String query, MatchType type) {
        reportInvalidation(bucket, query, 0, -1, null, type);
    }

    /**
     * The query id combines query, start, count and sort. The two-argument overload uses start 0,
     * count -1 and sort null. reportWrite returns true when the key was tracked; only then are the
     * CDN copy of that query and "/bloomfilter" purged.
     */
    public void reportInvalidation(String bucket, String query, int start, int count, String sort, MatchType type) {
        ExpiringBloomFilter<String> filter = bloomFilter;
        if(activeList == null || filter == null) return;
        String queryID = StreamingQuery.getCachableQueryString(query, start, count, sort);
        activeList.reportInvalidation(bucket, queryID, type);

        boolean contained = filter.reportWrite(bucket + queryID);
        if(contained && invalidationService != null) {
            invalidationService.invalidate(bucket, query, start, count, sort);
            invalidateBloomFilter();
        }
    }

    /**
     * For example, with minTTL 10 and maxTTL 3600, a ttl of 5 becomes 0 (not cacheable and not
     * recorded), 7200 becomes 3600, and 600 stays 600.
     */
    private long normalizeTTL(long ttl) {
        if(ttl < minTTL)
            return 0;
        if(ttl > maxTTL)
            return maxTTL;
        return ttl;
    }

    public boolean isClientCaching() {
        return clientCaching;
    }

    public void cacheConnectResource(Request request, Response response, boolean isPublic) {
            cacheBloomFilter(request, response, isPublic);
            dependsOnSchema(response);
    }

    /**
     * With micro caching on, the CDN TTL is connectResourceTTL. Otherwise only public responses
     * get bloomFilterTTL and stale-while-revalidate; private ones keep the constructor's values.
     * The "/bloomfilter" surrogate key ties the response to invalidateBloomFilter.
     */
    public void cacheBloomFilter(Request request, Response response, boolean isPublic) {
        TTLParameters ttlParameters = new TTLParameters(connectResourceTTLClient, 0).cachePublic(isPublic);
        if (runtimeCacheConfig.isConnectMicroCaching()) {
            ttlParameters.cdnTTL(connectResourceTTL);
        } else if (isPublic) {
            ttlParameters
                    .staleWhileRevalidate(bloomFilterStaleWhileRevalidate)
                    .cdnTTL(bloomFilterTTL);
        }
        cacheInBrowser(request, response, createUrlKey(request), ttlParameters);
        dependsOnBloomFilter(response);
    }

    /**
     * Hashes all arrays in order with 128-bit murmur3. The 16-byte hash encodes to 24 Base64
     * characters ending in "==". The header gets the quoted value; the caller gets it unquoted.
     */
    public String setETag(Response response, byte[]... bytes) {
        Hasher hasher = Hashing.murmur3_128().newHasher();
        Stream.of(bytes).forEach(hasher::putBytes);
        String etag = Base64.getEncoder().encodeToString(hasher.hash().asBytes());
        response.setHeader(HttpHeader.ETAG.asString(), "\"" + etag + "\"");
        return etag;
    }

    private void dependsOnBloomFilter(Response response) {
        addSurrogateKey(response, "/bloomfilter");
    }

    /**
     * Both modes publish a new caching id. A flush clears the filter and purges the whole app,
     * while a soft reset soft-clears the filter and purges only "/bloomfilter". The work runs
     * through withBloomFilter, so it is queued during a migration.
     */
    public void clearBloomFilter(boolean flush) {
        withBloomFilter(() -> {
            if (flush) {
                hardResetBloomFilterCache();
            } else {
                softResetBloomFilterCache();
            }
        });
    }

    private void hardResetBloomFilterCache() {
        if (bloomFilter != null) {
            bloomFilter.clear();
        }
        stateService.setCachingId(generateCachingId());
        purgeApp();
    }

    private void softResetBloomFilterCache() {
        if (bloomFilter != null) {
            bloomFilter.softClear();
        }
        stateService.setCachingId(generateCachingId());
        invalidateBloomFilter();
    }

    private String generateCachingId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Skipped while micro caching is on, when cacheBloomFilter gives the CDN copy only
     * connectResourceTTL. It reads runtimeCacheConfig, so commitConfigurationUpdate must have run
     * first.
     */
    public void invalidateBloomFilter() {
        if(!runtimeCacheConfig.isConnectMicroCaching()) {
            invalidationService.invalidateKey("/bloomfilter");
        }
    }

    public void cacheInBrowser(Request request, Response response, Ref ref, TTLParameters ttlParameters) {
        cacheInBrowser(request, response, ref.getEncodedPath(), ttlParameters);
    }

    /**
     * Without client caching, only CDN headers are written. A "BCB" request parameter forces
     * max-age=0 and must-revalidate, with no Age or Surrogate-Control. Otherwise Age =
     * hardcodedMaxTTL - cdnTTL and max-age = Age + browserTTL. For example, 3600, 600 and 60 give
     * Age 3000 and "public,max-age=3060,browser-ttl=60".
     */
    private void cacheInBrowser(Request request, Response response, String urlKey, TTLParameters ttlParameters) {
        ensureEmptyCachingHeaders(response);
        if(!isClientCaching()) {
            cacheInCDN(response, ttlParameters, urlKey);
            return;
        }
        StringJoiner cacheControl = new StringJoiner(",");
        cacheControl.add(ttlParameters.cachePublic()?"public":"private");
        if(request != null && request.getParameterMap().containsKey("BCB")) {
            cacheControl.add("max-age=0").add("must-revalidate");
        } else {
            long age = ttlParameters.hardcodedMaxTTL()-ttlParameters.cdnTTL();
            long maxAge = age + ttlParameters.browserTTL();
            cacheControl.add("max-age="+maxAge);
            response.setHeader(HttpHeader.AGE.asString(), Long.toString(age));
            if(cdnCaching && ttlParameters.needSurrogateControl()) {
                setSurrogateControl(response, ttlParameters);
            }
            // browser-ttl is written only when it differs from the CDN TTL.
            if(ttlParameters.browserTTL()!=ttlParameters.cdnTTL()) {
                cacheControl.add("browser-ttl="+ttlParameters.browserTTL());
            }
            if(ttlParameters.swCache()) {
                cacheControl.add("sw-max-age="+ttlParameters.hardcodedMaxTTL());
                String legacySWCacheControl = "public,max-age="+ttlParameters.hardcodedMaxTTL();
                response.setHeader(QuavilorHttpHeader.SERVICE_WORKER_CONTROL.toString(), legacySWCacheControl);
            }
        }
        response.setHeader(HttpHeader.CACHE_CONTROL.asString(), cacheControl.toString());
        // Every client-caching path, including the BCB branch, tags the response with its URL key.
        addSurrogateKey(response, urlKey);
    }

    /**
     * Removes the API base path prefix, so with "/v1" the URI "/v1/db/x" becomes "/db/x"; other
     * URIs are returned unchanged.
     */
    public String createUrlKey(Request request) {
        String key = request.getRequestURI();
        return key.startsWith(apiBasePath)?key.substring(apiBasePath.length()):key;
    }

    public void cacheInCDNForever(String urlKey, Response response) {
        // Uses maxTTL as the CDN TTL with a browser TTL of 0.
        cacheInCDN(response, new TTLParameters(0, getMaxTtl()), urlKey);
    }

    public void cacheInCDN(Ref ref, Response response, long ttl) {
        cacheInCDN(response, new TTLParameters(0, ttl), ref.getEncodedPath());
    }

    /**
     * Age is computed as in cacheInBrowser, and Surrogate-Control is always written; the whole
     * method is skipped while CDN caching is off.
     */
    public void cacheInCDN(Response response, TTLParameters ttlParameters, String... surrogateKeys) {
        if(!cdnCaching) return;
        ensureEmptyCachingHeaders(response);
        response.setHeader(HttpHeader.AGE.asString(), Long.toString(ttlParameters.hardcodedMaxTTL()-ttlParameters.cdnTTL()));
        setSurrogateControl(response, ttlParameters);
        addSurrogateKey(response, surrogateKeys);
    }

    /**
     * Tags the response with "_banned" and "_banned/" plus the client IP (each prefixed with the
     * app), so either every ban or a single client's ban can be purged.
     */
    public void cacheBanned(HttpServletResponse response, String clientIP, long ttl) {
        if(!cdnCaching) return;
        ensureEmptyCachingHeaders(response);
        String surrogateControl = "max-age="+ttl;
        response.setHeader(QuavilorHttpHeader.SURROGATE_CONTROL.toString(), surrogateControl);
        addSurrogateKey(response, "_banned", "_banned/"+ clientIP);
    }

    /**
     * Chooses the HTML or general estimator, looks up the remaining filter TTL for the asset's
     * filter key, writes the headers and returns the TTL it used.
     */
    public long cacheAsset(Response response, AssetURI assetURI, Cachable cachable, boolean isHtml) {
        TTLEstimator estimator = isHtml ? ttlEstimatorAssetHtml : ttlEstimatorAssetAll;
        TTLEstimation<Cachable> estimation = calculateTTL(assetURI.getBloomFilterKey(), cachable, estimator);
        cacheAsset(response, assetURI, isHtml, estimation.getTTL());
        return estimation.getTTL();
    }

    public void cachePrewarmAsset(Response response, AssetURI assetURI, boolean isHtml) {
        // Uses a CDN TTL of 1 second; everything else matches a normal asset.
        cacheAsset(response, assetURI, isHtml, 1L);
    }

    /**
     * The browser TTL is 0 for HTML and 1800 for other assets. Stale-while-revalidate is the
     * filter grace period converted from milliseconds to seconds, so 60000 ms gives 60. Every
     * asset also depends on the asset file bucket key.
     */
    private void cacheAsset(Response response, AssetURI assetURI, boolean isHtml, long cdnTTL) {
        TTLParameters ttlParameters = new TTLParameters(isHtml ? 0 : 1800, cdnTTL)
                .cachePublic(true)
                .staleWhileRevalidate(Duration.ofMillis(bloomConfig.gracePeriod()).toSeconds())
                .swCache(true);
        cacheInBrowser(null, response, assetURI.getSurrogateKey(), ttlParameters);
        dependsOnBucket(response, AssetService.ASSET_FILE_BUCKET);
    }

    public void cacheNotFoundAsset(Response response, AssetURI assetURI, int errorTTL) {
        TTLParameters ttlParameters = new TTLParameters(0, errorTTL)
                .staleWhileRevalidate(3600) // 1h stale-while-revalidate
                .cachePublic(true);
        cacheInBrowser(null, response, assetURI.getSurrogateKey(), ttlParameters);
        dependsOnBucket(response, AssetService.ASSET_FILE_BUCKET);
    }

    /**
     * Allow and deny rules are exposed as headers only for permissions that are not public, and
     * deny headers only when deny rules exist. The response is public only when both permissions
     * are public, which overrides any cachePublic the caller set.
     */
    public void cacheInBrowserWithAcls(Request request, Response response, Ref ref, Permission bucketReadPermission, Permission objectReadPermission, TTLParameters ttlParameters) {
        if (!bucketReadPermission.isPublicAllowed()) {
            response.setHeader(QuavilorHttpHeader.BUCKET_READ_ALLOW.toString(), bucketReadPermission.allowToB64String());
            if (!bucketReadPermission.getDenyRules().isEmpty()) {
                response.setHeader(QuavilorHttpHeader.BUCKET_READ_DENY.toString(), bucketReadPermission.denyToB64String());
            }
        }
        if (!objectReadPermission.isPublicAllowed()) {
            response.setHeader(QuavilorHttpHeader.OBJECT_READ_ALLOW.toString(), objectReadPermission.allowToB64String());
            if (!objectReadPermission.getDenyRules().isEmpty()) {
                response.setHeader(QuavilorHttpHeader.OBJECT_READ_DENY.toString(), objectReadPermission.denyToB64String());
            }
        }
        ttlParameters.cachePublic(bucketReadPermission.isPublicAllowed() && objectReadPermission.isPublicAllowed());
        cacheInBrowser(request, response, ref.getEncodedPath(), ttlParameters);
    }

    /**
     * Only logs a warning; headers that are already set are left in place and later setHeader
     * calls overwrite them.
     */
    private void ensureEmptyCachingHeaders(HttpServletResponse response) {
        String cacheControl = response.getHeader(HttpHeader.CACHE_CONTROL.asString());
        if((cacheControl != null && !cacheControl.equals(NO_CACHE))|| response.getHeader(QuavilorHttpHeader.SURROGATE_CONTROL.toString()) != null) {
            LOG.warn("Duplicate Caching Headers set!");
        }
    }

    /**
     * Splits the node response's space-separated surrogate keys and adds each through
     * addSurrogateKey, which applies the app prefix.
     */
    public void cacheNodeResponse(HttpServletResponse response, NodeResponse<?> nodeResponse) {
        String surrogateKey = nodeResponse.getHeader(QuavilorHttpHeader.SURROGATE_KEY.toString());
        if (surrogateKey != null) {
            addSurrogateKey(response, surrogateKey.split(" "));
        }
    }

    public int getConnectResourceTTLClient() {
        return connectResourceTTLClient;
    }

    /**
     * Looks only at the last path segment of the file id key. For example, "a/b/readme" triggers
     * an invalidation of the file's path, while "a/b/readme.txt" does not.
     */
    public void reportFileInsert(QuavilorFileMetadata fileMetadata) {
        String[] keys = fileMetadata.getId().getKey().split("/");
        if(!keys[keys.length - 1].contains(".")) {
            invalidationService.invalidate(fileMetadata.getRef().getAsPath());
        }
    }
}
