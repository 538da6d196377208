/*
 * Serves one WebSocket connection that lets clients subscribe to streaming queries and receive
 * their initial results and later change events. Subscribe and unsubscribe requests arrive through
 * onWebSocketText, which checks the token and bucket permissions, builds a server query and hands
 * it to subscribeToQuery. That method registers the query with the query provider and the match
 * listener, using the shared subscriptionHandler to track which subscription IDs map to which
 * query. The listener calls onMatch, which filters each event per subscriber by object ACLs and
 * sends result, match or error messages over the session. closeSession runs once on close or error
 * and removes all subscriptions and the periodic TTL renewal.
 */
package info.quavilor.events.websocket;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.QueryDisposed;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.error.TooManyRequests;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.events.EventHelper;
import info.quavilor.events.HollowDBObject;
import info.quavilor.events.MatchType;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.StreamingQuery;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.listener.MatchListener;
import info.quavilor.events.pubsub.provider.QueryProvider;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.events.websocket.messages.ErrorMessage;
import info.quavilor.events.websocket.messages.MatchMessage;
import info.quavilor.events.websocket.messages.RequestMessage;
import info.quavilor.events.websocket.messages.RequestMessageDecoder;
import info.quavilor.events.websocket.messages.ResponseMessageEncoder;
import info.quavilor.events.websocket.messages.ResultMessage;
import info.quavilor.events.websocket.messages.SubscribeMessage;
import info.quavilor.events.websocket.messages.UnsubscribeMessage;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.query.QueryUtils;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.websocket.api.MessageTooLargeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps one session field, set in onWebSocketConnect, plus the subscriptions made
 * over it; every reply goes through that session's async remote.
 */
@ServerEndpoint(value = "/",
        decoders = RequestMessageDecoder.class,
        encoders = {
                ResponseMessageEncoder.ErrorMessageEncoder.class,
                ResponseMessageEncoder.ResultMessageEncoder.class,
                ResponseMessageEncoder.MatchMessageEncoder.class
        }
)
public class EventSocket {
    private static final Logger LOG = LoggerFactory.getLogger(EventSocket.class);
    private final Counter websocketsActive;
    private final Meter websocketsTotal;
    private final Counter subscriptionsActive;
    private final Meter subscriptionsTotal;
    private final Meter eventsTotal;
    private final Meter errorsTotal;
    private final QueryProvider queries;
    private final MatchListener listener;
    private final AdhocQuerys db;
    private final ScheduledExecutorService executor;
    // Periodic task started in the constructor that renews the TTL of this socket's active
    // queries; it is cancelled only in closeSession.
    private ScheduledFuture<?> renewer;
    private Session session;
    // Guards closeSession so its cleanup runs once, although both onWebSocketClose and
    // onWebSocketError call it.
    private final AtomicBoolean closed = new AtomicBoolean(false);
    // Kept as a field so the same consumer object is passed to addMatchListener and
    // removeMatchListener; evaluating this::onMatch again may yield a different object.
    private BiConsumer<ServerStreamingQuery, ServerObjectMatch> consumer = this::onMatch;
    // TTL in the query's SLA, set on every new subscription and kept alive by the renewer.
    private long queryTtl;
    private final TokenService tokenService;
    private final ConverterService converterService;
    private final Schema schema;
    private final MediaType jsonType = MediaType.application("json");
    // Freshest signed user info seen per user ID on this socket, shared by all its subscriptions
    // so one renewed token serves them all.
    private final ConcurrentHashMap<ObjectId, SignedUserInfo> userByID = new ConcurrentHashMap<>();
    private final SubscriptionHandler subscriptionHandler = new SubscriptionHandler();
    // Extra items fetched and tracked beyond offset + limit for ordered queries.
    private final int slackOrderedItems;
    private final int maxResultSize;
    private final int messageBufferSize;
    private final Duration subscriptionTimeout;
    private final String app;
    // A negative value disables the per-socket subscription limit.
    private int maxSubsPerWebsocket;

    // Reads all limits from the configuration and starts the renewer at once, so TTL renewal runs
    // from construction, every refreshttl milliseconds after a first delay of the same length.
    @Inject
    public EventSocket(QueryProvider queryProvider, MatchListener matchListener, AdhocQuerys db, ConverterService converterService,
                       ScheduledExecutorService executor, TokenService tokenService, Schema schema, QuavilorConfiguration configuration, MetricRegistry metrics) {
        this.websocketsActive = metrics.counter("events.websockets.active");
        this.websocketsTotal = metrics.meter("events.websockets.total");
        this.subscriptionsActive = metrics.counter("events.subscriptions.active");
        this.subscriptionsTotal = metrics.meter("events.subscriptions.total");
        this.eventsTotal = metrics.meter("events.events.total");
        this.errorsTotal = metrics.meter("events.errors.total");
        this.queries = queryProvider;
        this.listener = matchListener;
        this.db = db;
        this.converterService = converterService;
        this.schema = schema;
        queryTtl = configuration.websockets().queryttl();
        messageBufferSize = configuration.websockets().messageBufferSize();
        long refreshTtl = configuration.websockets().refreshttl();
        maxSubsPerWebsocket = configuration.websockets().maxSubsPerWebsocket();
        renewer = executor.scheduleAtFixedRate(() -> queries.renewTTL(subscriptionHandler.getActiveQueries()), refreshTtl, refreshTtl, TimeUnit.MILLISECONDS);
        this.tokenService = tokenService;
        this.app = configuration.app();
        this.slackOrderedItems = configuration.events().slack();
        this.maxResultSize = configuration.events().maxResultSize();
        this.subscriptionTimeout = configuration.events().subscriptionTimeout();
        this.executor = executor;
    }

    /**
     * Handle a new Web-Socket connection
     *
     * @param sess The active Web-Socket session
     */
    @OnOpen
    public void onWebSocketConnect(Session sess, EndpointConfig config) {
        LOG.debug("Server Connected: {}", sess);
        session = sess;
        // Both text and binary messages are capped at the same configured buffer size.
        session.setMaxBinaryMessageBufferSize(messageBufferSize);
        session.setMaxTextMessageBufferSize(messageBufferSize);
        websocketsActive.inc();
        websocketsTotal.mark();
    }

    // A null token means an anonymous user; otherwise the token is resolved to signed user info.
    // Permissions are checked before renewal, so an expired short-life token is renewed only for
    // users allowed to query the bucket.
    private UserInfo getUserInfo(StreamingQuery query, String token) throws BadCredentials, BadRequest, BucketNotFound, PermissionDenied {
        UserInfo userInfo = token == null ? UserInfo.ANONYMOUS : tokenService.getSignedUserInfo(token);
        checkQueryPermissions(query, userInfo);
        return renewUserInfo(userInfo);
    }

    // The query's bucket name is always parsed as a db bucket; an unknown bucket surfaces as
    // BucketNotFound from the schema lookup.
    private void checkQueryPermissions(StreamingQuery query, UserInfo userInfo) throws BucketNotFound, PermissionDenied {
        Bucket bucket = Bucket.parse(query.getBucket(), Bucket.BucketType.db);
        if (!schema.getBucketAcl(bucket).hasQueryPermission(userInfo))
            throw new PermissionDenied("Access denied! User does not have query permissions on bucket!");
    }

    // Only ordered (order-by/limit/offset) queries are limited. Example with maxResultSize 1000:
    // offset 1000 fails the first check; offset 990 with limit 20 gives 1010 and fails the second;
    // offset 980 with limit 20 passes.
    public static void checkFeasibilityForStreaming(ServerStreamingQuery query, int maxResultSize, UserInfo user) throws QueryNotSupported {
        if (query.isOrderByLimitOffset()) {
            if (query.getOffset() >= maxResultSize) {
                throw new QueryNotSupported("Invalid query! Offset must not exceed " + maxResultSize + " (was " + query.getOffset() + ").");
            } else if (query.getOffset() + query.getLimit() > maxResultSize) {
                throw new QueryNotSupported("Invalid query! Offset + limit must not exceed " + maxResultSize + " (was " + query.getOffset() + " + " + query.getLimit() + " = " + (query.getOffset() + query.getLimit()) + ").");
            }
        }
    }

    // Returns null when the query is neither ordered nor initial nor stateful; in this class it is
    // called only for stateful queries.
    private List<OObject> evaluateQuery(ServerStreamingQuery query, UserInfo userInfo) throws QueryNotSupported, BadRequest {
        checkFeasibilityForStreaming(query, maxResultSize, userInfo);
        Bucket bucket = Bucket.parse(query.getBucket(), Bucket.BucketType.db);
        List<OObject> invalidbResult = null;
        // Root queries run with root rights and others as anonymous; per-user visibility is
        // applied later in filterObjects and getClientObjectMatch. Ordered queries are built with
        // root(false), which fits the rule that their matches must be publicly readable.
        UserInfo user = query.isRoot() ? UserInfo.ROOT : UserInfo.ANONYMOUS;
        if (query.isOrderByLimitOffset()) {
            // Fetches from position 0, not from the offset, so items before the window are known
            // too. Example: offset 10, limit 20, slack 5 reads the first 35 objects in the query's
            // sort order with the ID as tiebreaker.
            int count = query.getOffset() + query.getLimit() + query.getSlack();
            invalidbResult = db.query(bucket, query.getQuery(), 0, count, query.getSortWithID(), -1, -1, user).collect(Collectors.toList());
        } else if (query.isInitial() || query.isStateful()) {
            // Unordered queries load up to maxResultSize objects sorted by ID.
            invalidbResult = db.query(bucket, query.getQuery(), 0, maxResultSize, "{\"id\":1}", -1, -1, user).collect(Collectors.toList());
        }
        return invalidbResult;
    }

    /*
     * Handle messages arriving over the Web-Socket
     */
    @OnMessage
    public void onWebSocketText(RequestMessage msg, Session session) {
        // Every failure below, including permission and token errors, is turned into a
        // RestException and sent with this subscription ID, which also unsubscribes that ID; a
        // null ID makes sendError drop all subscriptions of the socket.
        String subscriptionId = msg.getSubscriptionId();
        try {
            if (msg instanceof SubscribeMessage) {
                SubscribeMessage message = (SubscribeMessage) msg;
                StreamingQuery baseQuery = message.getQuery();
                UserInfo userInfo = getUserInfo(baseQuery, message.getToken());
                // A null user info ends the request with only a debug log; no reply goes to the
                // client.
                if (userInfo != null) {
                    Bucket bucket = Bucket.parse(baseQuery.getBucket(), Bucket.BucketType.db);
                    // Checked again here against the renewed user info returned by getUserInfo.
                    if (!schema.getBucketAcl(bucket).hasQueryPermission(userInfo))
                        throw new PermissionDenied("Access denied! User does not have query permissions on bucket.");
                    boolean isOrdered = baseQuery.isOrderByLimitOffset();
                    // Unordered queries become root queries; ordered ones are evaluated with
                    // anonymous rights and get a normalized offset and limit plus the configured
                    // slack.
                    ServerStreamingQuery.ServerStreamingQueryBuilder builder = ServerStreamingQuery.create(baseQuery).app(app).root(!isOrdered);
                    if (isOrdered) {
                        int offset = QueryUtils.normalizeOffset(baseQuery.getStart(), maxResultSize);
                        int limit = QueryUtils.normalizeLimit(baseQuery.getCount(), baseQuery.getStart(), maxResultSize);
                        builder = builder.offset(offset).limit(limit).slack(slackOrderedItems);
                    }
                    ServerStreamingQuery query = builder.build();
                    // Example: with maxSubsPerWebsocket 10 and ten active IDs, the eleventh
                    // subscribe gets a TooManyRequests error and is not registered.
                    if (maxSubsPerWebsocket >= 0 && subscriptionHandler.getSubIds().size() >= maxSubsPerWebsocket) {
                        sendError(subscriptionId, false, new TooManyRequests("Too many active subscriptions (only " + maxSubsPerWebsocket + " allowed)!"));
                    } else {
                        subscribeToQuery(query, subscriptionId, userInfo, true);
                    }

                } else {
                    LOG.debug("Invalid or expired token!");
                }
            } else if (msg instanceof UnsubscribeMessage) {
                unsubscribeFromQuery(subscriptionId);
            }
        } catch (Exception e) {
            sendError(subscriptionId, false, RestException.of(e));
        }
    }

    // Synchronized on the socket together with unsubscribeFromQuery and renewUserInfo, so
    // registration, the listener check and subscription bookkeeping do not interleave with
    // removals.
    private synchronized void subscribeToQuery(ServerStreamingQuery query, String subscriptionId, UserInfo userInfo, boolean forceFetchResult) throws BadRequest, QueryNotSupported {
        checkFeasibilityForStreaming(query, maxResultSize, userInfo);

        // True when a fresh result is forced or the provider does not report the query as active;
        // decides whether the query is added to the provider below.
        boolean queryUnknownToInvaliDB = forceFetchResult || !queries.isActive(query);

        // Only the first subscription for a query registers the listener, so one listener exists
        // per distinct query on this socket; unsubscribeFromQuery removes it when the last one
        // goes.
        if (!subscriptionHandler.hasSubscriptions(query)) {
            listener.addMatchListener(query, consumer);
        }

        Subscription newSub = subscriptionHandler.associate(subscriptionId, query, userInfo);
        // Handle duplicate subscription IDs
        if (newSub == null) return;

        // Metrics are updated only after associate accepted the ID.
        subscriptionsActive.inc();
        subscriptionsTotal.mark();
        LOG.debug("New subscription ({}) for query {}", subscriptionId, query);
        query.getSLA().setTTL(queryTtl);

        if (queryUnknownToInvaliDB) {
            LOG.trace("Adding query (subscription {}) {}", newSub.getId(), query);
            ServerStreamingQuery queryWithResult = query;
            // Stateful queries are evaluated here so the provider starts from the current result;
            // the result is put on a copy, leaving the query used as the subscription key without
            // it.
            if (query.isStateful()) {
                LOG.trace("Querying MongoDB (subscription {}): {}", newSub.getId(), query);
                // evaluate query to invalidb so that invaliDB has the correct initial result to work from
                queryWithResult = query.copyWithoutResult();
                List<OObject> invalidbResult = evaluateQuery(queryWithResult, userInfo);
                EventHelper.setResult(app, queryWithResult, invalidbResult, converterService);
            }
            queries.add(queryWithResult);
        } else {
            // query already known to invaliDB, do we also already have a match listener for it?
            if (!subscriptionHandler.hasSubscriptions(query)) {
                LOG.warn("Query registered in event socket, but not in Redis: {}", query);
            } else {
                if (query.isInitial()) {
                    LOG.trace("Requesting initial result for query (subscription {}): {}", newSub.getId(), query);
                    queries.requestInitialResult(query, !subscriptionHandler.hasSubscriptions(query));
                }
            }
        }

        // Queries that do not want an initial result get an empty one at once, which ends the
        // waiting state so later matches are forwarded. Initial queries wait for an initial match
        // from onMatch; if none arrived within subscriptionTimeout, the timer sends a fixable
        // error, which also unsubscribes that ID.
        if (!query.isInitial()) {
            sendInitialResult(newSub, null);
        } else {
            executor.schedule(() -> {
                Subscription s = subscriptionHandler.getSub(newSub.getId());
                if (s != null && s.isWaitingForInitial()) {
                    sendError(s.getId(), true, new InternalServerError("Subscription timed out: did not receive initial matches after " + subscriptionTimeout));
                }
            }, subscriptionTimeout.toMillis(), TimeUnit.MILLISECONDS);
        }

    }

    // Unknown or already removed IDs are ignored, so repeated unsubscribes and the unsubscribe
    // inside sendError are harmless and the active counter is decremented once per removed
    // subscription.
    private synchronized void unsubscribeFromQuery(String subscriptionId) {
        ServerStreamingQuery query = subscriptionHandler.removeSubscription(subscriptionId);
        if (query == null) {
            LOG.debug("Ignoring unsubscribe message: no query associated to subscription ID {}", subscriptionId);
            return;
        }
        subscriptionsActive.dec();

        // The query is removed from the provider and the listener only when no other subscription
        // on this socket still uses it.
        if (!subscriptionHandler.hasSubscriptions(query)) {
            LOG.debug("Unsubscribing query {} (subscription ID: {})", query, subscriptionId);
            queries.remove(query);
            listener.removeMatchListener(query, consumer);
        }
    }

    // Clears the waiting flag first, which lets onMatch forward later change events to this
    // subscription. A null collection yields an empty result message.
    private void sendInitialResult(Subscription sub, Collection<SimpleDBObject> objects) {
        sub.setWaitingForInitial(false);
        List<SimpleDBObject> simpleDBObjects = filterObjects(objects, sub.getUser());
        if (LOG.isTraceEnabled()) {
            LOG.trace("New initial result!"
                            + " \tquery:\t{},"
                            + " \tmatch message:\t{},"
                            + " \tuser:\t{},"
                            + " \tsubscription:\t{}",
                    sub.getQuery(), MatchType.match, sub.getUser(), sub.getId());
        }
        ResultMessage message = new ResultMessage(toOObjectList(simpleDBObjects), sub.getId(), utcDate());
        try {
            // Sending is asynchronous; only a message-size failure is logged, other exceptions
            // from the send call are ignored.
            session.getAsyncRemote().sendObject(message);
        } catch (Exception e) {
            if (e instanceof MessageTooLargeException) {
                LOG.warn("Initial result could not be sent, because it exceeded message size limit ({} objects)!", objects == null ? 0 : objects.size());
            }
        }
    }

    private List<OObject> toOObjectList(List<SimpleDBObject> simpleDBObjects) {
        // Each object's JSON is converted to an OObject through the converter service.
        if (simpleDBObjects == null || simpleDBObjects.isEmpty()) return Collections.emptyList();
        return simpleDBObjects
                .stream()
                .map(object -> converterService.toObject(jsonType, OObject.class, object.getJson()))
                .collect(Collectors.toList());
    }

    // Objects without an ACL string are dropped, as are objects the user may not read.
    private List<SimpleDBObject> filterObjects(Collection<SimpleDBObject> objects, UserInfo userInfo) {
        if (objects == null || objects.isEmpty()) return Collections.emptyList();
        return objects
                .stream()
                .filter(object -> {
                    ObjectAcl acl = getACL(object);
                    return acl != null && acl.hasReadPermission(userInfo);
                })
                .collect(Collectors.toList());
    }

    // The cleanup in finally runs whether or not the send succeeded. With an ID only that
    // subscription is removed; with a null ID the error counts once per active subscription (three
    // active IDs mark 3) and all are removed.
    private void sendError(String subscriptionId, boolean fixableByResubscription, RestException ex) {
        LOG.debug("Websocket exception occurred:", ex);
        try {
            session.getAsyncRemote().sendObject(new ErrorMessage(ex, subscriptionId, fixableByResubscription, utcDate()));
        } catch (Exception e) {
            LOG.warn("Failed sending error message to client:", e);
        } finally {
            if (subscriptionId != null) {
                errorsTotal.mark();
                unsubscribeFromQuery(subscriptionId);
            } else {
                errorsTotal.mark(subscriptionHandler.getSubIds().size());
                unsubscribeAllQueries();
            }
        }
    }

    /**
     * Handle the closing of the Web-Socket connection
     *
     * @param reason The close reason
     */
    @OnClose
    public void onWebSocketClose(CloseReason reason) {
        LOG.debug("Shutting down websocket connection: {}", reason);
        closeSession();
    }

    private void unsubscribeAllQueries() {
        LOG.debug("Unsubscribing from all queries...");
        subscriptionHandler.getSubIds().forEach(this::unsubscribeFromQuery);
    }

    /**
     * Handle Web-Socket Error
     *
     * @param t The Exception/Error raised on the Web-Socket
     */
    @OnError
    public void onWebSocketError(Throwable t) {
        try {
            if (t.getCause() instanceof RestException) {
                RestException ex = (RestException) t.getCause();
                sendError(null, false, ex);
            } else if (t instanceof IOException) {
                LOG.debug("Unexpected websocket error:", t);
            } else {
                LOG.warn("Unexpected websocket error:", t);
            }
        } catch (Exception e) {
            LOG.warn("Unexpected websocket error during error handling:", e);
        } finally {
            closeSession();
        }
    }

    // Order of cleanup: close the session, remove every subscription, then cancel the renewer
    // without interrupting a renewal already running.
    private void closeSession() {
        if (!closed.compareAndSet(false, true)) return;
        this.websocketsActive.dec();
        try {
            session.close();
            LOG.debug("Closing session!");
        } catch (IOException e) {
            LOG.warn("Exception on closing session:\t", e);
        }
        try {
            unsubscribeAllQueries();
            renewer.cancel(false);
            LOG.debug("Closed session!");
        } catch (Exception e) {
            LOG.warn("Exception on closing session (renewer could not be canceled):\t", e);
        }
    }

    // Called by the match listener for each event on a registered query; the event is applied to
    // every subscription this socket holds for that query.
    private void onMatch(ServerStreamingQuery query, ServerObjectMatch match) {
        Set<Subscription> subscriptions = subscriptionHandler.getSubs(query);
        if (subscriptions == null || subscriptions.isEmpty()) {
            LOG.debug("Receiving match without subscriptions, \tquery:\t{}, \tmatch:\t{}", query, match);
            return;
        }
        // Logged here only when trace is off, since the trace log further down already covers each
        // sent match.
        if (LOG.isDebugEnabled() && !LOG.isTraceEnabled()) {
            LOG.debug("New match event!"
                            + " \tquery:\t{}, \tmatch:\t{}, \tsubscriptions:\t{}",
                    query, match, subscriptionHandler.getSubs(query));
        }
        if (match.getMatchType() == MatchType.error) {
            subscriptions.forEach(brokenSub -> {
                // When adding the query failed and an initial result is required, a subscription
                // still waiting is removed and registered again under the same ID with a forced
                // fetch; every other error sends QueryDisposed, which also removes the
                // subscription.
                if (match.getStatus() == ServerObjectMatch.MatchStatus.ERROR_QUERY_ADDING_FAILED_INITIAL_RESULT_REQUIRED && brokenSub.isWaitingForInitial()) {
                    unsubscribeFromQuery(brokenSub.getId());

                    try {
                        subscribeToQuery(query, brokenSub.getId(), brokenSub.getUser(), true);
                    } catch (BadRequest | QueryNotSupported e) {
                        sendError(brokenSub.getId(), false, (RestException) e);
                    }
                } else {
                    sendError(brokenSub.getId(), match.isFixableByResubscription(), new QueryDisposed("Error while maintaining a real-time query! Deactivating query." + (match.isFixableByResubscription() ? " The problem will be solved by resubscription." : "")));
                }
            });
        } else {
            subscriptions.forEach(sub -> {
                final UserInfo userInfo;
                try {
                    // The user's token is renewed and bucket permissions re-checked for each
                    // event, so a user who lost access gets an error and is unsubscribed on the
                    // next match.
                    userInfo = renewUserInfo(sub.getUser());
                    checkQueryPermissions(query, userInfo);
                } catch (BadCredentials | BadRequest | PermissionDenied | BucketNotFound e) {
                    sendError(sub.getId(), false, (RestException) e);
                    return;
                }
                // Initial results go only to subscriptions still waiting for one; change events go
                // only to subscriptions no longer waiting.
                if (match.isInitial()) {
                    if (sub.isWaitingForInitial()) {
                        if (match.getInitialResult() != null) {
                            eventsTotal.mark(match.getInitialResult().size());
                        }
                        sendInitialResult(sub, match.getInitialResult());
                    }
                } else {
                    MatchMessage matchMessage = getClientObjectMatch(sub.getId(), match, query, userInfo);
                    if (matchMessage != null) {
                        if (!sub.isWaitingForInitial()) { //Still waiting? Ignore Match Message
                            eventsTotal.mark();
                            LOG.trace("New match event!"
                                            + " \tquery:\t{},"
                                            + " \tmatch message:\t{},"
                                            + " \tuser:\t{},"
                                            + " \tsubscription:\t{}",
                                    query, matchMessage, userInfo, sub.getId());
                            session.getAsyncRemote().sendObject(matchMessage);
                        }
                    }
                }
            });
        }
    }

    // Unsigned users pass through. For signed users the cached entry wins if its short life ends
    // later; if the chosen info has expired it is renewed through the token service, and any info
    // other than the cached one is stored for the user ID.
    private synchronized UserInfo renewUserInfo(UserInfo userInfo) throws BadCredentials, BadRequest {
        if (!userInfo.isSigned()) return userInfo;
        SignedUserInfo signedUserInfo = userInfo.asSigned();
        SignedUserInfo knownUserInfo = userByID.get(signedUserInfo.getUserId());
        if (knownUserInfo != null && knownUserInfo.getShortLife().isAfter(signedUserInfo.getShortLife()))
            signedUserInfo = knownUserInfo;
        if (signedUserInfo.isShortLifeExpired()) signedUserInfo = tokenService.renewUserInfo(signedUserInfo);

        if (signedUserInfo != knownUserInfo) {
            userByID.put(signedUserInfo.getUserId(), signedUserInfo);
        }
        return signedUserInfo;
    }

    // Returns null when the client should not see the event. Returning null for outdated matches
    // before the error check lets outdated errors be dropped without an exception.
    private MatchMessage getClientObjectMatch(String subscriptionId, ServerObjectMatch match, ServerStreamingQuery query, UserInfo userInfo) {
        if (match.isOutdated()) return null;
        if (match.isError()) throw new IllegalArgumentException("Error! Should have been caught earlier!");

        SimpleDBObject afterImage = match.getAfterImage();
        ObjectAcl aclAfter = getACL(afterImage);
        // Read access needs the ACL's read permission and, for ordered queries, public read access
        // as well.
        boolean isAllowed = aclAfter != null
                && aclAfter.hasReadPermission(userInfo)
                && (!query.isOrderByLimitOffset() || aclAfter.getReadPermissions().isPublicAllowed());
        boolean isVisible = match.isMatch() && isAllowed;
        // Stateless queries send nothing for events the user cannot see.
        if (!isVisible && query.isStateless()) return null;

        if (!isAllowed) {
            // A hidden after-image is replaced by a hollow object so stateful clients still learn
            // that an entry changed without seeing its content.
            afterImage = new HollowDBObject(afterImage, -1L);
        }
        if (query.isOrderByLimitOffset()
                && aclAfter != null
                && !aclAfter.getReadPermissions().isPublicAllowed()
                && match.getTriggeringUpdate().getOperation() != Operation.delete
                && !(afterImage instanceof HollowDBObject)) {
            LOG.warn("Should be impossible: sorted query produced non-public match!, \tquery:\t{}, \tmatch:\t{}", query, match);
            afterImage = new HollowDBObject(afterImage, -1L);
        }

        SimpleDBObject beforeImage = match.getBeforeImage();
        ObjectAcl aclBefore = getACL(beforeImage);
        boolean isWithBeforeImage = false;
        boolean wasAllowed = aclBefore != null
                && aclBefore.hasReadPermission(userInfo)
                && (!query.isOrderByLimitOffset() || aclBefore.getReadPermissions().isPublicAllowed());
        boolean wasVisible = match.wasMatch() && wasAllowed;
        boolean opIsVisible = match.isDirect() && (isAllowed || (match.getTriggeringUpdate().getOperation() == Operation.delete && wasAllowed));
        // Admins still receive events where the object was visible neither before nor after.
        if (!isVisible && !wasVisible && !userInfo.isAdmin()) return null;

        MatchType matchType = ServerObjectMatch.getMostSpecificMatchType(
                false,
                isVisible,
                wasVisible,
                match.getIndex(),
                match.getBeforeIndex(),
                query.getMatchTypes()
        );
        // The operation is reported only for direct matches the user can see; a delete counts as
        // visible if the user could read the object before it. All other cases report
        // Operation.none.
        Operation operation = opIsVisible ? match.getTriggeringUpdate().getOperation() : Operation.none;
        if (matchType != MatchType.error && query.matchesMatchType(matchType, match.isOutdated())
                && query.matchesOperation(operation)) {
            String beforeImageJSON = (isWithBeforeImage && wasVisible && !HollowDBObject.isNullEntity(beforeImage)) ? beforeImage.getJson() : null;
            JsonParser parser = new JsonParser();
            JsonObject afterJSON = parser.parse(afterImage.getJson()).getAsJsonObject();
            JsonObject beforeJSON = (beforeImageJSON != null && matchType != MatchType.add) ? parser.parse(beforeImageJSON).getAsJsonObject() : null;
            // The index is made relative to the query's window. Example: absolute index 12 with
            // offset 10 gives position 2.
            return new MatchMessage(subscriptionId, utcDate(), matchType, operation, afterJSON, beforeJSON, match.getIndex() - query.getOffset());
        } else {
            return null;
        }
    }

    // A null object or a missing ACL string yields null, which every caller treats as no read
    // permission.
    private ObjectAcl getACL(SimpleDBObject object) {
        if (object == null) return null;
        String acl = object.getAcl();
        return acl != null ? converterService.toObject(jsonType, ObjectAcl.class, acl) : null;
    }

    // Current instant converted to UTC and stripped of its offset, used as the timestamp on every
    // outgoing message.
    private LocalDateTime utcDate() {
        return OffsetDateTime.now().withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
