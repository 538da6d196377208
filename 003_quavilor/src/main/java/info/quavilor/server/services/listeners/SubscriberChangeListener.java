package info.quavilor.server.services.listeners;

/**
 * Implementations receive the subscriber count as a plain int.
 */
public interface SubscriberChangeListener {

    void onSubscribtionChange(int subscriberCount);

}
