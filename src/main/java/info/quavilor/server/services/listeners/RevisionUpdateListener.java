/*
 * Callback that receives the new revision as a string.
 */
package info.quavilor.server.services.listeners;

public interface RevisionUpdateListener {

    void onRevisionUpdate(String revision);
}
