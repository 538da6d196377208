/*
 * Tracks WebSocket subscriptions in two concurrent maps: one by subscription ID and one grouping
 * subscriptions under their ServerStreamingQuery. associate and removeSubscription update both
 * maps under the object's lock, so a query key exists only while it still has at least one
 * subscription. The single-map lookups read without locking.
 */
package info.quavilor.events.websocket;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class SubscriptionHandler {
    private final ConcurrentHashMap<String, Subscription> subById = new ConcurrentHashMap<>();
    private final ConcurrentMap<ServerStreamingQuery, Set<Subscription>> subsByQuery = new ConcurrentHashMap<>();

    /**
     * A query is active only when none of its subscriptions is still waiting for its initial
     * result.
     */
    public synchronized Set<ServerStreamingQuery> getActiveQueries() {
        return subsByQuery.entrySet().stream()
                .filter(entry -> entry.getValue().stream()
                        .noneMatch(Subscription::isWaitingForInitial))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Returns null for an unknown query. Otherwise it returns the live set, which can change while
     * the caller holds it.
     */
    public Set<Subscription> getSubs(ServerStreamingQuery query) {
        return subsByQuery.get(query);
    }

    public boolean hasSubscriptions(ServerStreamingQuery query) {
        return subsByQuery.containsKey(query);
    }

    public Subscription getSub(String subId) {
        return subById.get(subId);
    }

    public synchronized ServerStreamingQuery removeSubscription(String subId) {
        final Subscription sub = subById.remove(subId);
        if (sub != null) {
            final Set<Subscription> querySubs = subsByQuery.get(sub.getQuery());
            if (querySubs != null) {
                querySubs.removeIf(querySub -> querySub.getId().equals(subId));
                // The query entry is dropped with its last subscription, so hasSubscriptions turns
                // false once no subscriber is left.
                if (querySubs.isEmpty()) {
                    subsByQuery.remove(sub.getQuery());
                }
            }
            return sub.getQuery();
        }
        else return null;
    }

    public ServerStreamingQuery getQuery(String subId) {
        final Subscription sub = subById.get(subId);
        return sub == null ? null : sub.getQuery();
    }

    /**
     * This is the live key view of subById, so it reflects later additions and removals.
     */
    public Collection<String> getSubIds() {
        return subById.keySet();
    }

    /**
     * Synchronized so the lookup and the two inserts happen as one step and cannot race with
     * removeSubscription.
     */
    public synchronized Subscription associate(String subscriptionId, ServerStreamingQuery query, UserInfo userInfo) {
        Subscription sub = getSub(subscriptionId);
        if (sub == null) {
            sub = new Subscription(subscriptionId, query, userInfo);
            subById.put(subscriptionId, sub);
            // Sets are backed by a ConcurrentHashMap so getSubs callers can iterate them while
            // other threads add or remove.
            subsByQuery.computeIfAbsent(query, q -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(sub);
            return sub;
        }
        else {
            // If the stored subscription reports the same ID, an IllegalArgumentException is
            // thrown, whatever query is passed.
            if (!sub.getId().equals(subscriptionId)) return null;

            throw new IllegalArgumentException("Subscription ID " + subscriptionId + " already used for another query: " + query);
        }
    }
}
