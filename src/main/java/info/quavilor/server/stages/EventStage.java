/*
 * Sits in the request pipeline and passes every write, read and query call to the next stage, then
 * uses the result to report to the caching service and, when an object provider is bound, to push
 * object change events. Reads combine the loaded object with its remaining TTL to compute a new
 * TTL and set browser caching headers. Some anonymous or admin-hinted queries are run in full so a
 * TTL can be estimated, and are then registered or renewed with the query provider once the
 * client's stream is closed. Invalidations that come back through the invalidation listener are
 * counted and passed on to the caching service.
 */
package info.quavilor.server.stages;

import zenmevan.filtering.mongodb.fast.SiftJava;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.events.EventHelper;
import info.quavilor.events.HollowDBObject;
import info.quavilor.events.MatchType;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.StreamingQuery;
import info.quavilor.events.pubsub.listener.InvalidationListener;
import info.quavilor.events.pubsub.provider.ObjectProvider;
import info.quavilor.events.pubsub.provider.QueryProvider;
import info.quavilor.events.pubsub.query.QueryMetrics;
import info.quavilor.events.pubsub.query.QuerySLA;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.events.pubsub.query.result.SLAType;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.Serializer;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.caching.TTLEstimation;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.query.QueryUtils;
import info.quavilor.server.services.CachingService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStage implements Stage {
    private static final Logger LOG = LoggerFactory.getLogger(EventStage.class);

    /**
     * Match types for the streaming query when the client receives ids only; objectMatchTypes is
     * used when it receives whole objects.
     */
    private final MatchType[] idMatchTypes = new MatchType[]{MatchType.add, MatchType.remove, MatchType.changeIndex};
    private final MatchType[] objectMatchTypes = new MatchType[]{MatchType.all};
    private final QueuedThreadPool pool;

    private QueryProvider queryProvider;
    private CachingService cachingService;
    /**
     * True only when an ObjectProvider is bound; while false, objectProvider, queryProvider and
     * invalidationListener all stay null.
     */
    private boolean eventsEnabled;
    private ObjectProvider objectProvider;
    /**
     * Stays null unless events are enabled and a listener is bound, and query() then never takes
     * the streaming-query path.
     */
    private InvalidationListener invalidationListener;
    private ConverterService converterService;
    private Stage stage;
    private final String app;
    /**
     * Decides in isUnsupported whether a query can be handled as a streaming query.
     */
    private final SiftJava validator = new SiftJava(true, true);
    /**
     * Upper bound, from the events configuration, used to normalize offsets and limits and to cap
     * how many query items are buffered.
     */
    private int maxResultSize;

    public EventStage(info.quavilor.rest.util.Module module, Stage nextStage) {
        pool = module.moduleInstance(QueuedThreadPool.class);
        cachingService = module.moduleInstance(CachingService.class);
        eventsEnabled = module.isBound(ObjectProvider.class);
        app = module.moduleInstance(QuavilorConfiguration.class).app();

        if (eventsEnabled) {
            objectProvider = module.moduleInstance(ObjectProvider.class);
            queryProvider = module.moduleInstance(QueryProvider.class);
            Serializer serializer = Serializer.getInstance();
            // The shared Serializer gets the converter service here, before any event objects are
            // built from this stage.
            serializer.setConverterService((ConverterService) module.moduleInstance(ConverterService.class));

            if (module.isBound(InvalidationListener.class)) {
                invalidationListener = module.moduleInstance(InvalidationListener.class);
                // Invalidations for this app are routed to onQueryInvalidation, which forwards
                // them to the caching service.
                invalidationListener.setInvalidationListener(app, this::onQueryInvalidation);
                invalidationListener.setStateListener(app, (query, state) -> {
                    // Returns at once when trace logging is off, so state changes cost nothing in
                    // normal operation.
                    if (!LOG.isTraceEnabled())
                        return;
                    switch (state) {
                        case active:
                            LOG.trace("query active: {}", query);
                            break;
                        case inactive:
                            LOG.trace("query inactive: {}", query);
                            break;
                        default:
                            LOG.trace("query in unknown state ({}): {}", state, query);
                            break;
                    }
                });
            }
        }

        stage = nextStage;
        maxResultSize = module.moduleInstance(QuavilorConfiguration.class)
                .events().maxResultSize();
        converterService = module.moduleInstance(ConverterService.class);
    }

    @Override
    public Stage getNext() {
        return stage;
    }

    /**
     * Does nothing when events are disabled; otherwise it converts the object for this app and
     * hands it to the object provider as one update.
     */
    private void pushOperation(Operation op, OObject object, boolean isPublic) {
        if (eventsEnabled) {
            SimpleDBObject dbObject = EventHelper.createDBObject(app, object, converterService);
            ObjectUpdate update = new ObjectUpdate(op, dbObject, isPublic);
            objectProvider.push(update);
        }
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        // Reporting runs in thenAccept, so it only happens when the insert succeeds. The caller
        // gets the original future, so it neither waits for the reporting nor sees errors thrown
        // inside it.
        CompletableFuture<OObject> future =  getNext().insert(req, res, objectRef, object, userInfo);
        future.thenAccept(o -> {
            boolean isPublic = EventHelper.isPublic(o);

            // Version 1 means the object was newly created; any other version is reported as a
            // write and pushed as an update (for example, version 3 gives reportWrite plus
            // Operation.update).
            if (o.getVersion().getAsLong() != 1) {
                cachingService.reportWrite(o.getRef());
                pushOperation(Operation.update, o, isPublic);
            } else {
                cachingService.reportInsert(o.getRef());
                pushOperation(Operation.insert, o, isPublic);
            }
        });
        return future;
    }


    @Override
    public CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        CompletableFuture<OObject> future = getNext().update(req, res, objectRef, object, userInfo);
        future.thenAccept(o -> {
            boolean isPublic = EventHelper.isPublic(o);

            // Same version rule as insert: an update that produced version 1 is treated as a
            // creation.
            if (o.getVersion().getAsLong() == 1) {
                pushOperation(Operation.insert, o, isPublic);
                cachingService.reportInsert(o.getRef());
            } else {
                pushOperation(Operation.update, o, isPublic);
                cachingService.reportWrite(o.getRef());
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        CompletableFuture<Void> future = getNext().delete(req, res, objectRef, userInfo);
        // Runs only after the delete succeeds; the write is reported on the requested ref because
        // there is no object to read it from.
        future.thenAccept(o -> {
            cachingService.reportWrite(objectRef);

            if (eventsEnabled) {
                String id = objectRef.getId().getKey();
                String bucket = objectRef.getBucket().getName();
                // delete operation with final version is always public
                boolean isPublic = true;
                // The deleted object has no body left, so a hollow object that carries only bucket
                // and id is pushed, with the largest possible version as its final version.
                SimpleDBObject object = new HollowDBObject(app, bucket, id, Long.MAX_VALUE);
                ObjectUpdate objectUpdate = new ObjectUpdate(Operation.delete, object, isPublic);
                objectProvider.push(objectUpdate);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef, Update updateOperation, UserInfo userInfo) {
        CompletableFuture<OObject> future =  getNext().partialUpdate(req, res, objectRef, updateOperation, userInfo);
        future.thenAccept(o -> {
            boolean isPublic = EventHelper.isPublic(o);

            // A partial update is always reported as a write, whatever version it produced.
            cachingService.reportWrite(o.getRef());
            pushOperation(Operation.update, o, isPublic);
        });
        return future;
    }

    @Override
    public CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // One-element array so the lambda below can hand the computed TTL to the later callback;
        // it stays 0 when the result is not an OObject, and then no read is reported.
        long[] ttl = new long[1];

        CompletableFuture<VersionedRef> revalidate = getNext().revalidate(req, res, objectRef, userInfo);
        CompletableFuture<Long> loadedRemainingTTL = cachingService.getRemainingTTL(objectRef);
        // The revalidation and the TTL lookup run together, so the join calls inside never block;
        // both have finished by then.
        CompletableFuture<VersionedRef> future = CompletableFuture.allOf(revalidate, loadedRemainingTTL)
                .thenApply(ignored -> {
                    VersionedRef o = revalidate.join();
                    if (o instanceof OObject) {
                        Long remainingTTL = loadedRemainingTTL.join();
                        final TTLEstimation<OObject> estimatedTTL = cachingService.calculateTTL((OObject) o, remainingTTL);
                        setCachingHeaders(req, res, (OObject) o, estimatedTTL.getTTL());
                        ttl[0] = estimatedTTL.getTTL();
                    }
                    return o;
                });

        future.thenAccept(o -> {
            // Reads by node users are not reported, nor are zero TTLs.
            if (ttl[0] != 0 && !userInfo.isNode())
                cachingService.reportRead(o, ttl[0]);
        });

        return future;
    }


    @Override
    public CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        CompletableFuture<OObject> objectFuture = getNext().load(req, res, objectRef, userInfo);
        CompletableFuture<Long> loadedRemainingTTL = cachingService.getRemainingTTL(objectRef);
        // Object load and TTL lookup run in parallel; the TTL is calculated only once both are
        // done, and the caching headers are set before anything downstream sees the result.
        CompletableFuture<TTLEstimation<OObject>> objectAndTTL = CompletableFuture.allOf(loadedRemainingTTL, objectFuture)
                .thenApply(ignored -> {
                    OObject o = objectFuture.join();
                    Long remainingTTL = loadedRemainingTTL.join();
                    // TODO handle soft and hard errors
                    return cachingService.calculateTTL(o, remainingTTL);
                })
                .thenApply(estimatedTTL -> {
                    setCachingHeaders(req, res, estimatedTTL.getCachable(), estimatedTTL.getTTL());
                    return estimatedTTL;
                });

        objectAndTTL.thenAccept(estimatedTTL -> {
            // A read is reported only when the estimate raised the TTL, the TTL is nonzero and the
            // caller is not a node.
            if (estimatedTTL.isTTLIncreased() && estimatedTTL.getTTL() != 0 && !userInfo.isNode()) {
                cachingService.reportRead(estimatedTTL.getCachable(), estimatedTTL.getTTL());
            }
        });

        // The caller gets the object from the chain that already set the headers, so the response
        // is ready when this future completes.
        return objectAndTTL.thenApply(TTLEstimation::getCachable);
    }

    @Override
    public Stream<? extends VersionedRef> query(
            Request req,
            Response res,
            Bucket bucket,
            String query,
            int start,
            int count,
            String sort,
            Optional<Boolean> eager,
            Optional<Boolean> hinted,
            UserInfo userInfo) throws RestException {
        LOG.trace("Query: {}", query);

        // Offset and limit are clamped against maxResultSize; slack asks for one item beyond the
        // page.
        int offset = QueryUtils.normalizeOffset(start, maxResultSize);
        int slack = 1;
        int limit = QueryUtils.normalizeLimit(count, start, maxResultSize);

        boolean isSorted = StreamingQuery.isOrderByLimitOffset(start, count, sort);
        // If normalization leaves start 10 and count 20 unchanged, then 10 + 20 + 1 = 31 items are
        // fetched from position 0.
        int requestedItems = offset + limit + slack;
        String sortWithID;

        try {
            // A geo query sorted by distance with an empty sort gets null here, which later makes
            // the stage stream ids instead of fetching objects; any other sort gets the id added
            // as a tie-breaker.
            sortWithID = QueryUtils.isSortedGeoQuery(query) && StreamingQuery.isEmptyJSON(sort) ? null : ServerStreamingQuery.addIDSortCriterion(sort);
        } catch (Exception ignore) {
            // incorrect JSON in sort, will be handled by next stage
            sortWithID = sort;
        }

        // Only an ordered query with a limit or offset can be too big, and such a query always
        // goes straight to the next stage.
        boolean tooBig = isSorted && requestedItems > maxResultSize;
        boolean hintedByAdmin = hinted.orElse(false) && userInfo.isAdmin();

        // The streaming path is only taken when the client did not ask for eager loading,
        // invalidation is available, the caller is anonymous or an admin who hinted the query, and
        // the validator accepts it.
        if (!tooBig && !eager.isPresent() && invalidationListener != null &&
                (hintedByAdmin || userInfo.isAnonymous()) &&
                !isUnsupported(bucket, query, offset, count, sort, sortWithID)) {


            String queryID = StreamingQuery.getCachableQueryString(query, start, count, sort);
            // Node users get no metrics, so their queries always fall through to the next stage.
            QueryMetrics queryMetrics = userInfo.isNode() ? null : cachingService.reportQuery(bucket.getName(), queryID, hintedByAdmin);

            if (queryMetrics != null && queryMetrics.isActive()) {


                boolean objectsForInvaliDB = sortWithID != null;
                boolean idsForClient = queryMetrics.isIds();


                List<VersionedRef> invaliDBResult;

                // Fetches the first requestedItems objects eagerly as an anonymous user, starting
                // at 0 so the offset can be applied in memory.
                if (objectsForInvaliDB)
                    invaliDBResult = getNext()
                            .query(req, res, bucket, query, 0, requestedItems, sortWithID, Optional.of(true), hinted, UserInfo.ANONYMOUS)
                            .collect(Collectors.toList());
                else {
                    // Unbounded stream (count -1); objects are loaded only if the client wants
                    // objects rather than ids.
                    Stream<? extends VersionedRef> invaliDBResultStream = getNext()
                            .query(req, res, bucket, query, 0, -1, sortWithID, Optional.of(!idsForClient), hinted, UserInfo.ANONYMOUS);

                    invaliDBResult = new ArrayList<>(maxResultSize);

                    Spliterator<? extends VersionedRef> spliterator = invaliDBResultStream.spliterator();

                    // fetch up to 100 items beyond the offset (result size estimation for db stage)
                    int i = 0;
                    // Buffers at most offset + 100 items for TTL estimation and leaves the rest in
                    // the spliterator.
                    int numItemsForTTL = 100 + offset;
                    while (i < numItemsForTTL && spliterator.tryAdvance(o -> invaliDBResult.add(o))) {
                        i++;

                        // Past maxResultSize the buffered items and the rest of the stream are
                        // returned as they are, with no caching headers and no registration. With
                        // maxResultSize 200 and offset 150, up to 250 items are read, and this
                        // happens at the 201st.
                        if (i > maxResultSize) {
                            return Stream.concat(
                                    invaliDBResult.stream().limit(i),
                                    StreamSupport.stream(spliterator, false)
                            );
                        }
                    }
                }

                Stream<? extends VersionedRef> result = invaliDBResult.stream();
                // Objects were fetched for the query but the client wants ids, so each object is
                // mapped to its ref.
                if (idsForClient && objectsForInvaliDB)
                    result = result.map(o -> ((OObject) o).getRef());
                if (offset > 0)
                    result = result.skip(offset);
                // Only the eager path fetched requestedItems, including the slack item, so only it
                // needs trimming back to limit.
                if (objectsForInvaliDB && slack > 0)
                    result = result.limit(limit);

                // For large results only the first count items go to the TTL estimate; otherwise
                // the whole buffer does.
                List<? extends VersionedRef> resultPrefix =
                        slack > 0 && invaliDBResult.size() > maxResultSize ? invaliDBResult.stream().limit(count).collect(Collectors.toList()) : invaliDBResult;
                boolean objectsLoaded = objectsForInvaliDB || !idsForClient;

                final long ttl = cachingService.estimateTTL(queryMetrics, bucket.getName(), queryID, resultPrefix, maxResultSize, objectsLoaded);
                setQueryCachingHeaders(req, res, bucket, ttl);

                // Registration is deferred to the stream's close and run on the thread pool, so
                // the client gets its result before the query provider is contacted; the TTL is
                // multiplied by 1000 for the SLA.
                if (ttl > 0) {
                    result.onClose(() ->
                            pool.execute(() -> {
                                ServerStreamingQuery streamingQuery = ServerStreamingQuery.create()
                                        .app(app)
                                        .bucket(bucket.getName())
                                        .query(query)
                                        .sort(sort)
                                        .start(start)
                                        .count(count)
                                        .slack(slack)
                                        .root(false)
                                        .matchTypes(queryMetrics.isIds() ? idMatchTypes : objectMatchTypes)
                                        .operations(new Operation[]{Operation.any})
                                        .type(SLAType.invalidate)
                                        .sla(new QuerySLA(ttl * 1000))
                                        .build();

                                // A query that was not active before is registered with its
                                // initial result; one that was already active only has its TTL
                                // renewed.
                                boolean needsRegistration = queryMetrics.getPreviousState() != QueryMetrics.QueryState.active;

                                if (needsRegistration) {
                                    EventHelper.setResult(app, streamingQuery, invaliDBResult, converterService);
                                    queryProvider.add(streamingQuery); // TODO track error?
                                } else  {
                                    queryProvider.renewTTL(streamingQuery);
                                }
                            }));
                }

                return result;
            } else
                return getNext().query(req, res, bucket, query, start, count, sortWithID, eager, hinted, userInfo);
        } else {
            return getNext().query(req, res, bucket, query, start, count, sortWithID, eager, hinted,userInfo);
        }
    }


    /**
     * The validator sees a query built from app, bucket and query string alone.
     */
    private boolean isUnsupported(Bucket bucket, String queryString, int offset, int limit, String sort, String sortWithID) {
        ServerStreamingQuery query = ServerStreamingQuery.create()
                .app(app)
                .bucket(bucket.getName())
                .query(queryString)
                .build();

        boolean isSupported = validator.isSupported(query);

        LOG.trace(isSupported ? "Query is supported: {}" : "Query is not supported: {}", query);

        return !isSupported;
    }

    @Override
    public CompletableFuture<Void> truncateBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) {
        // The bucket update is reported only after truncation succeeds.
        return getNext().truncateBucket(req, res, bucket, userInfo).thenRun(() -> {
            cachingService.reportBucketUpdate(bucket);
        });
    }

    @Override
    public void importBucket(Request req, Response res, Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws RestException {
        // Synchronous: if the next stage throws, the bucket update is not reported.
        getNext().importBucket(req, res, bucket, data, userInfo);
        cachingService.reportBucketUpdate(bucket);
    }

    /**
     * Running totals over every invalidation this instance has received, used only for the debug
     * log.
     */
    private int adds = 0;
    private int removes = 0;
    private int changes = 0;
    private int failures = 0;
    private int invs = 0;

    private void onQueryInvalidation(ServerStreamingQuery query, MatchType type) {

        switch (type) {
            case change:
                changes++;
                break;
            case add:
                adds++;
                break;
            case remove:
                removes++;
                break;
            default:
                failures++;
                break;
        }


        // The check uses the value before the increment, so the 1st, 11th, 21st and later calls
        // log; on the first call the log shows invs=1.
        if (invs++ % 10 == 0)
            LOG.debug("Query-Invalidations: {}, changes={}, adds={}, removes={}, failures={}", invs, changes, adds, removes, failures);
        LOG.trace("Invalidating query: {}", query);
        cachingService.reportInvalidation(query.getBucket(), query.getQuery(), query.getStart(), query.getCount(), query.getSort(), type);
    }

    /**
     * The object is cached in the browser with both its bucket load permission and its own read
     * permission; the ETag falls back to "1" when the object has no version.
     */
    public void setCachingHeaders(Request request, Response response, OObject object, long ttl) {
        // cache object in browser
        Permission bucketReadPermission = object.getClassSchema().getAcl().getLoadPermission();
        Permission objectReadPermission = object.getAcl().getReadPermissions();
        cachingService.cacheInBrowserWithAcls(request, response, object.getRef(), bucketReadPermission, objectReadPermission, new TTLParameters(ttl));

        // depend on bucket query
        cachingService.dependsOnBucket(response, object.getBucket());


        // set etag header
        String etag = object.getVersion() != null ? object.getVersion().getAsHeader() : "1";
        response.setHeader(HttpHeader.ETAG.asString(), etag);
    }


    /**
     * The query result is cached under a ref parsed from the request's URL key, and Last-Modified
     * is set to the current time.
     */
    public void setQueryCachingHeaders(Request request, Response response, Bucket bucket, long ttl) {
        // depend on bucket query
        cachingService.dependsOnBucket(response, bucket.getAsDB());

        // cache query result in browser
        Ref ref = Ref.parse(cachingService.createUrlKey(request));
        cachingService.cacheInBrowser(request, response, ref, new TTLParameters(ttl));

        response.setDateHeader(HttpHeader.LAST_MODIFIED.asString(), Instant.now().toEpochMilli());
    }

}
