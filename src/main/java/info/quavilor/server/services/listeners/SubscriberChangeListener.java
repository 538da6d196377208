/*
 * Callback told the current subscriber count whenever a subscription changes.
 */
package info.quavilor.server.services.listeners;

public interface SubscriberChangeListener {

    void onSubscriptionChange(int subscriberCount);

}
