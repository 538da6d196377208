/*
 * FCM push notification contract, configured with one key and failing with a RestException.
 */
package info.quavilor.server.services.pushnotification;

import info.quavilor.rest.error.RestException;
import info.quavilor.server.pushnotification.PushNotification;

public interface PushNotificationFCM extends PushNotification {
	void configure(String key) throws RestException;
}
