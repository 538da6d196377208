/*
 * Bundles the id, query and user of one client subscription, all fixed at construction, with a
 * mutable waiting flag that starts true; toString returns only the id, so logs show the
 * subscription id.
 */
package info.quavilor.events.websocket;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

/**
 * One client subscription on a query. It waits for its initial result until one has been sent.
 */
public class Subscription {

    private final String id;
    private final ServerStreamingQuery query;
    private final UserInfo user;
    /**
     * Volatile, so a value set on one thread is visible to reads on any other thread without
     * locking.
     */
    private volatile boolean waitingForInitial = true;

    public Subscription(String id, ServerStreamingQuery query, UserInfo user) {
        this.id = id;
        this.query = query;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public ServerStreamingQuery getQuery() {
        return query;
    }

    public UserInfo getUser() {
        return user;
    }

    public boolean isWaitingForInitial() {
        return waitingForInitial;
    }

    public void setWaitingForInitial(boolean waitingForInitial) {
        this.waitingForInitial = waitingForInitial;
    }

    @Override
    public String toString() {
        return id;
    }
}
