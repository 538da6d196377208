/*
 * Callbacks for a connection becoming established or being lost.
 */
package info.quavilor.server.services.listeners;

public interface ConnectionStatusListener {
    void onConnected();

    void onDisconnected();
}
