/*
 * APNS push notification contract, configured with a certificate, its password and a sandbox flag,
 * and failing with a RestException.
 */
package info.quavilor.server.services.pushnotification;

import info.quavilor.rest.error.RestException;
import info.quavilor.server.pushnotification.PushNotification;

public interface PushNotificationAPNS extends PushNotification {
	void configure(String certificate, String password, boolean sandbox) throws RestException;
}
