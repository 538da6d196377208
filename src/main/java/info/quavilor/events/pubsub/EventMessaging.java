/*
 * Registry of messaging components looked up by class. enable registers a component class and
 * returns the same instance so calls can be chained. get retrieves the registered instance for a
 * class. The default helpers cover the active list, match store and state controller. enableAll
 * registers thirteen classes: five providers, five listeners and those three components. connect
 * and disconnect bracket the session.
 */
package info.quavilor.events.pubsub;

import info.quavilor.events.pubsub.listener.CommandListener;
import info.quavilor.events.pubsub.listener.InvalidationListener;
import info.quavilor.events.pubsub.listener.MatchListener;
import info.quavilor.events.pubsub.listener.ObjectListener;
import info.quavilor.events.pubsub.listener.QueryListener;
import info.quavilor.events.pubsub.provider.CommandProvider;
import info.quavilor.events.pubsub.provider.InvalidationProvider;
import info.quavilor.events.pubsub.provider.MatchProvider;
import info.quavilor.events.pubsub.provider.ObjectProvider;
import info.quavilor.events.pubsub.provider.QueryProvider;
import info.quavilor.events.pubsub.provider.StateController;

public interface EventMessaging {

    EventMessaging enable(Class<?> clazz);

    default EventMessaging enableActiveList() {
        return enable(ActiveList.class);
    }

    default EventMessaging enableMatchStore() {
        return enable(MatchStore.class);
    }

    default EventMessaging enableStateController() {
        return enable(StateController.class);
    }

    default EventMessaging enableAll() {
        enable(ObjectProvider.class);
        enable(CommandProvider.class);
        enable(InvalidationProvider.class);
        enable(MatchProvider.class);
        enable(QueryProvider.class);

        enable(ObjectListener.class);
        enable(CommandListener.class);
        enable(InvalidationListener.class);
        enable(MatchListener.class);
        enable(QueryListener.class);

        enable(ActiveList.class);
        enable(MatchStore.class);
        enable(StateController.class);
        return this;
    }

    /**
     * Returns the registered instance typed by the requested class.
     */
    public <T> T get(Class<T> clazz);

    default ActiveList<?> getActiveList() {
        // Raw class lookup, so the element type of the returned list is unknown.
        return get(ActiveList.class);
    }

    default MatchStore getMatchStore() {
        return get(MatchStore.class);
    }

    default StateController getStateController() {
        return get(StateController.class);
    }

    EventMessaging connect();

    EventMessaging disconnect();



}
