/*
 * Declares one callback that is handed a BroadcastMessage to process.
 */
package broadcast;

public interface SynchronousBroadcastListener {
    void onMessage(BroadcastMessage message);
}
