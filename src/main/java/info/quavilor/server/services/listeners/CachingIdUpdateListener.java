/*
 * Callback that receives a new caching id as a string.
 */
package info.quavilor.server.services.listeners;

public interface CachingIdUpdateListener {

    void onCachingIdUpdate(String newId);
}
