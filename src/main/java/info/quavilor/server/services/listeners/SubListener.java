/*
 * Generic subscription callback receiving each message's content typed as T.
 */
package info.quavilor.server.services.listeners;

public interface SubListener<T> {

    void onMessage(T content);
}
