/*
 * Callback receiving a status string whenever revalidation status changes.
 */
package info.quavilor.server.services;

public interface RevalidationStatusListener {

    void onRevalidationStatusUpdate(String status);
}
