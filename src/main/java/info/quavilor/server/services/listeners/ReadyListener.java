/*
 * Single callback, with no arguments, signalling that something is ready.
 */
package info.quavilor.server.services.listeners;

public interface ReadyListener {

    void onReady();

}
