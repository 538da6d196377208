package info.quavilor.events.redis;

import zenmevan.filtering.SimpleSifter;
import zenmevan.filtering.mongodb.fast.SiftJava;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.events.MatchType;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.listener.InvalidationListener;
import info.quavilor.events.pubsub.listener.MatchListener;
import info.quavilor.events.pubsub.provider.ObjectProvider;
import info.quavilor.events.pubsub.provider.QueryProvider;
import info.quavilor.events.pubsub.query.QueryState;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.rest.util.Module;
import info.quavilor.server.Quavilor;
import info.quavilor.util.QuavilorRegistry;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the real-time query engine behind the {@code events} binding, which is not part of
 * this build (it normally runs on Redis). It keeps the streaming queries in this process instead:
 * every object update pushed by EventStage is matched against the registered queries with the
 * filtering library (SimpleSifter over SiftJava). SiftJava maintains the results of sorted queries,
 * the result map of SimpleSifter those of the others, so each update that enters, changes in or
 * leaves a result becomes an add, change or remove match (a plain match for stateless queries).
 * A query arrives with its initial result, which EventSocket and EventStage read from the database.
 * The matches, the initial result of a new query and errors (malformed query, result no longer
 * maintainable, TTL renewal of an unknown query) go to the MatchListener callbacks (EventSocket);
 * queries of type invalidate also report to the InvalidationListener (EventStage). Queries expire
 * after their SLA's TTL unless renewed. Callbacks run on one thread, in order. The events URL is
 * not used.
 */
public class ORedisEvents implements Quavilor, QueryProvider, ObjectProvider, MatchListener, InvalidationListener {
    private static final Logger LOG = LoggerFactory.getLogger(ORedisEvents.class);

    private final SimpleSifter sifter = new SimpleSifter(new SiftJava(true, true));
    // Registered queries and the time (epoch milliseconds) at which each expires.
    private final Map<ServerStreamingQuery, Long> expiries = new HashMap<>();
    private final Map<ServerStreamingQuery, Set<BiConsumer<ServerStreamingQuery, ServerObjectMatch>>> matchListeners = new ConcurrentHashMap<>();
    private final Map<ServerStreamingQuery, Set<BiConsumer<ServerStreamingQuery, QueryState>>> stateListeners = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<ServerStreamingQuery, MatchType>> invalidationListeners = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<ServerStreamingQuery, QueryState>> queryStateListeners = new ConcurrentHashMap<>();
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EventsDelivery");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Clock clock = Clock.systemDefaultZone();

    @Override
    public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
        Module module = registry.getModule();
        module.bindInstance(QueryProvider.class, this);
        module.bindInstance(ObjectProvider.class, this);
        module.bindInstance(MatchListener.class, this);
        module.bindInstance(InvalidationListener.class, this);
    }

    // ---- QueryProvider

    @Override
    public synchronized List<Boolean> add(List<ServerStreamingQuery> queries) {
        expire();
        List<Boolean> added = new ArrayList<>(queries.size());
        for (ServerStreamingQuery query : queries) {
            // A query registered again starts over from the result it brings along.
            drop(query);
            if (query.isInitial() && query.getResult() == null) {
                dispatch(query, Collections.singletonList(ServerObjectMatch.errorInitialResultRequired()));
                added.add(false);
            } else if (!sifter.add(query)) {
                dispatch(query, Collections.singletonList(ServerObjectMatch.errorAddingQuery(
                        "Query could not be added, because it is malformed or not supported: " + query.getQuery())));
                added.add(false);
            } else {
                expiries.put(query, clock.millis() + query.getSLA().getTtl());
                if (!query.needsOrderMaintenance()) {
                    Map<String, SimpleDBObject> items = new HashMap<>();
                    if (query.getResult() != null) {
                        query.getResult().getResultSet().forEach(o -> items.put(o.getAppSpecificId(), o));
                    }
                    sifter.getResults().put(query, items);
                }
                notifyState(query, QueryState.active);
                if (query.isInitial() || query.isExplicitInitialResultRequest()) {
                    deliver(query, ServerObjectMatch.initialResult(currentResult(query)));
                }
                added.add(true);
            }
        }
        return added;
    }

    @Override
    public void addResult(Collection<ServerStreamingQuery> queries) {
        add(new ArrayList<>(queries));
    }

    @Override
    public synchronized void remove(Collection<ServerStreamingQuery> queries) {
        for (ServerStreamingQuery query : queries) {
            // Several sockets may hold the same query. The caller drops its own match listener
            // right after this call, so the query stays while another listener remains.
            Set<BiConsumer<ServerStreamingQuery, ServerObjectMatch>> listeners = matchListeners.get(query);
            if (listeners == null || listeners.size() <= 1) {
                drop(query);
            }
        }
    }

    @Override
    public synchronized void renewTTL(Collection<ServerStreamingQuery> queries) {
        expire();
        for (ServerStreamingQuery query : queries) {
            if (expiries.containsKey(query)) {
                expiries.put(query, clock.millis() + query.getSLA().getTtl());
            } else {
                dispatch(query, Collections.singletonList(ServerObjectMatch.errorExtendingQueryTTL()));
            }
        }
    }

    @Override
    public synchronized boolean isActive(ServerStreamingQuery query) {
        expire();
        return expiries.containsKey(query);
    }

    @Override
    public synchronized boolean isRegistered(ServerStreamingQuery query) {
        return isActive(query);
    }

    @Override
    public synchronized void requestInitialResult(ServerStreamingQuery query, boolean expectingInitialResult) {
        expire();
        if (expiries.containsKey(query)) {
            deliver(query, ServerObjectMatch.initialResult(currentResult(query)));
        } else if (expectingInitialResult) {
            deliver(query, ServerObjectMatch.errorInitialResultRequired());
        }
    }

    @Override
    public void setClock(Clock time) {
        clock = time;
    }

    @Override
    public Clock getClock() {
        return clock;
    }

    // ---- MatchListener and InvalidationListener

    @Override
    public void addMatchListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, ServerObjectMatch> listener) {
        addTo(matchListeners, query, listener);
    }

    @Override
    public void removeMatchListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, ServerObjectMatch> listener) {
        removeFrom(matchListeners, query, listener);
    }

    @Override
    public void addStateListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, QueryState> listener) {
        addTo(stateListeners, query, listener);
    }

    @Override
    public void removeStateListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, QueryState> listener) {
        removeFrom(stateListeners, query, listener);
    }

    @Override
    public void setInvalidationListener(String listenerId, BiConsumer<ServerStreamingQuery, MatchType> invalidationListener) {
        invalidationListeners.put(listenerId, invalidationListener);
    }

    @Override
    public void setStateListener(String listenerId, BiConsumer<ServerStreamingQuery, QueryState> stateChangeListener) {
        queryStateListeners.put(listenerId, stateChangeListener);
    }

    private static <T> void addTo(Map<ServerStreamingQuery, Set<T>> listeners, ServerStreamingQuery query, T listener) {
        listeners.compute(query, (q, set) -> {
            Set<T> result = set == null ? new CopyOnWriteArraySet<>() : set;
            result.add(listener);
            return result;
        });
    }

    private static <T> void removeFrom(Map<ServerStreamingQuery, Set<T>> listeners, ServerStreamingQuery query, T listener) {
        listeners.computeIfPresent(query, (q, set) -> {
            set.remove(listener);
            return set.isEmpty() ? null : set;
        });
    }

    // ---- ObjectProvider

    @Override
    public synchronized void push(Collection<ObjectUpdate> updates) {
        expire();
        for (ObjectUpdate update : updates) {
            try {
                match(update);
            } catch (RuntimeException e) {
                LOG.warn("Object update could not be matched: {}", update, e);
            }
        }
    }

    private void match(ObjectUpdate update) {
        // SimpleSifter matches inserts and updates only; deletes just leave results.
        Set<ServerStreamingQuery> matching = update.getOperation() == Operation.delete ? null : sifter.match(update);
        Map<ServerStreamingQuery, List<ServerObjectMatch>> matches = new HashMap<>();
        for (ServerStreamingQuery query : expiries.keySet()) {
            if (!query.needsProcessing(update)) continue;
            ServerObjectMatch match;
            if (query.needsOrderMaintenance()) {
                // SiftJava moved the object in the sorted result while matching. A deleted object
                // is handed to its postprocess as a removal, which it turns into the entailed
                // matches, as it does for the moves.
                match = update.getOperation() == Operation.delete ? ServerObjectMatch.remove(null, update) : null;
            } else {
                match = updateResult(query, update, matching != null && matching.contains(query));
            }
            if (match != null) {
                matches.computeIfAbsent(query, q -> new LinkedList<>()).add(match);
            }
        }
        // Needs a map even when empty: SiftJava adds the entailed matches of sorted queries and an
        // error for each query it had to deactivate.
        matches = sifter.postprocess(matches, update);
        if (matches != null) {
            new HashMap<>(matches).forEach(this::dispatch);
        }
    }

    /**
     * Applies the update to the kept result of an unsorted query and returns the match it causes,
     * or null. Stateless queries keep no result and get a plain match for each matching object.
     */
    private ServerObjectMatch updateResult(ServerStreamingQuery query, ObjectUpdate update, boolean isMatch) {
        if (query.isStateless()) {
            return isMatch ? ServerObjectMatch.simpleMatch(update) : null;
        }
        Map<String, SimpleDBObject> items = sifter.getResults().computeIfAbsent(query, q -> new HashMap<>());
        SimpleDBObject object = update.getObject();
        SimpleDBObject before = items.get(object.getAppSpecificId());
        if (before != null && before.getVersion() > object.getVersion()) {
            // an older write arriving late does not change the result
            return null;
        }
        if (isMatch) {
            items.put(object.getAppSpecificId(), object);
            return before == null ? ServerObjectMatch.add(null, update) : ServerObjectMatch.change(before, update);
        } else if (before != null) {
            items.remove(object.getAppSpecificId());
            return ServerObjectMatch.remove(before, update);
        }
        return null;
    }

    /**
     * Hands the matches the query's client asked for to its listeners. An error ends the query,
     * and then only the errors are sent. Invalidate queries report the first match type.
     */
    private void dispatch(ServerStreamingQuery query, List<ServerObjectMatch> matches) {
        List<ServerObjectMatch> errors = matches.stream().filter(ServerObjectMatch::isError).collect(Collectors.toList());
        if (!errors.isEmpty()) {
            LOG.debug("Deactivating query {}: {}", query, errors);
            drop(query);
            matches = errors;
        }
        List<ServerObjectMatch> requested = matches.stream().filter(query::isRequestedByClient).collect(Collectors.toList());
        if (requested.isEmpty()) return;
        if (query.isInvalidate()) {
            MatchType type = requested.get(0).getMatchType();
            invalidationListeners.values().forEach(l -> run(() -> l.accept(query, type)));
        }
        requested.forEach(match -> deliver(query, match));
    }

    private Collection<SimpleDBObject> currentResult(ServerStreamingQuery query) {
        Collection<SimpleDBObject> result = query.needsOrderMaintenance() ? sifter.getCurrentResult(query) : null;
        if (result == null) {
            Map<String, SimpleDBObject> items = sifter.getResults().get(query);
            result = items == null ? Collections.emptyList() : items.values();
        }
        // copied, because the callback runs later while the result keeps changing
        return new ArrayList<>(result);
    }

    private void drop(ServerStreamingQuery query) {
        if (expiries.remove(query) != null) {
            sifter.remove(query);
            sifter.getResults().remove(query);
            notifyState(query, QueryState.inactive);
        }
    }

    private void expire() {
        long now = clock.millis();
        List<ServerStreamingQuery> expired = expiries.entrySet().stream()
                .filter(e -> e.getValue() < now)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        expired.forEach(this::drop);
    }

    private void deliver(ServerStreamingQuery query, ServerObjectMatch match) {
        Set<BiConsumer<ServerStreamingQuery, ServerObjectMatch>> listeners = matchListeners.get(query);
        if (listeners != null) {
            listeners.forEach(l -> run(() -> l.accept(query, match)));
        }
    }

    private void notifyState(ServerStreamingQuery query, QueryState state) {
        stateListeners.getOrDefault(query, Collections.emptySet()).forEach(l -> run(() -> l.accept(query, state)));
        queryStateListeners.values().forEach(l -> run(() -> l.accept(query, state)));
    }

    private void run(Runnable callback) {
        delivery.execute(() -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                LOG.warn("Event listener failed", e);
            }
        });
    }
}
