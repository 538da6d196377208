/*
 * Sends browser push notifications through the web push library, configured from the VAPID keys in
 * runtime configuration updates. The instance subscribes itself to configuration updates on
 * construction. Until an update supplies both keys, pushService stays null and register and push
 * reject requests with BadRequest. register checks that a subscription holds an endpoint plus
 * p256dh and auth keys, and push reads those same fields from each device subscription.
 * buildMessage turns a PushMessage into the JSON payload sent to every device.
 */
package info.quavilor.push;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.conversion.format.JsonFormat;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.pushnotification.PushNotification;
import info.quavilor.server.services.PushNotificationService;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.listeners.ConfigurationUpdateListener;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.martijndwars.webpush.Notification;
import nl.martijndwars.webpush.PushService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push notification implementation which uses web push.
 * The VAPID keys are taken from the runtime configuration whenever it is updated.
 */
public class WebPushNotification implements PushNotification, ConfigurationUpdateListener {
	private static final Logger LOG = LoggerFactory.getLogger(PushNotificationService.class);

	/**
	 * Replaced on each configuration update that carries both VAPID keys; null means web push is
	 * not configured yet.
	 */
	protected PushService pushService;
	protected StateService stateService;

	@Inject
	public WebPushNotification(StateService stateService) {
		stateService.subscribeOnConfigurationUpdate(this);
		this.stateService = stateService;
	}

	@Override
	public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
		RuntimeConfiguration.VAPIDKeys vapidKeys = newConfiguration.getVapidKeys();

		// If either key is missing, the update is ignored and any previously configured service
		// stays in use.
		if (vapidKeys.getPublicKey() != null && vapidKeys.getPrivateKey() != null) {
			configureWebPush(vapidKeys.getPublicKey(), vapidKeys.getPrivateKey(), vapidKeys.getSubject());
		}
	}

	public void configureWebPush(String publicKey, String privateKey, String subject) throws GeneralSecurityException {
		pushService = new PushService(publicKey, privateKey, subject);
	}

	@Override
	public JsonObject register(DeviceInfo deviceInfo) throws RestException {
		if (pushService == null) {
			throw new BadRequest("Web Push is not yet configured.");
		}

		JsonObject subscriptionInfo = deviceInfo.getSubscription();
		// Both checks throw before returning, so a returned subscription always has the endpoint,
		// p256dh and auth fields that push reads.
		if (!subscriptionInfo.has("endpoint")) {
			throw new BadRequest("An endpoint is required to register a device for WebPush.");
		}

		// A missing keys object is treated as empty so that it fails the check below with the same
		// error.
		JsonObject keys = subscriptionInfo.has("keys") ? subscriptionInfo.get("keys").getAsJsonObject() : new JsonObject();
		if (!keys.has("p256dh") || !keys.has("auth")) {
			throw new BadRequest("An user public and user private key is required to register a device for WebPush.");
		}

		return subscriptionInfo;
	}

	/**
	 * Invokes the Push for all given devices and the given push message.
	 *
	 * @param devices - the devices to push
	 * @param message - the payload
	 * @return a list of devices to which notifications could not be pushed.
	 */
	@Override
	public List<ODevice> push(List<ODevice> devices, PushMessage message) throws RestException {
		if (pushService == null) {
			throw new BadRequest("Web Push is not yet configured.");
		}

		// The payload is built once and shared by all devices.
		String payload = buildMessage(message);
		List<ODevice> failedResult = new LinkedList<>();
		for (ODevice device : devices) {
			JsonObject deviceSubscription = device.getDeviceSubscription();
			JsonObject keys = deviceSubscription.get("keys").getAsJsonObject();
			// A failure for one device is caught so the loop continues with the rest; the failed
			// device is collected and returned instead of thrown.
			try {
				Notification notification = new Notification(
						deviceSubscription.get("endpoint").getAsString(),
						keys.get("p256dh").getAsString(), keys.get("auth").getAsString(), payload
				);

				pushService.send(notification);
			} catch (Exception e) {

				LOG.debug("Device ({}) is disabled. Removing it from device table: {}", device, e);

				failedResult.add(device);
			}
		}
		return failedResult;
	}

	/**
	 * Builds a JSON object containing only the attributes that are set: strings must be non-empty,
	 * objects non-null, the timestamp positive and booleans true. For example, subject "Hi",
	 * silent true and a vibrate pattern give title "Hi", silent true and isBaqend true, with
	 * vibrate dropped.
	 */
	protected String buildMessage(PushMessage message) {
		Map<String, Object> attributes = new HashMap<>();

		// Map push message attributes to web push api attributes
		if (!Strings.isNullOrEmpty(message.getSubject())) {
			attributes.put("title", message.getSubject());
		}

		if (!Strings.isNullOrEmpty(message.getMessage())) {
			attributes.put("body", message.getMessage());
		}

		if (!Strings.isNullOrEmpty(message.getIcon())) {
			attributes.put("icon", message.getIcon());
		}

		if (!Strings.isNullOrEmpty(message.getWebBadge())) {
			attributes.put("badge", message.getWebBadge());
		}

		if (!Strings.isNullOrEmpty(message.getImage())) {
			attributes.put("image", message.getImage());
		}

		if (message.getActions() != null) {
			attributes.put("actions", message.getActions());
		}

		if (!Strings.isNullOrEmpty(message.getDirection())) {
			attributes.put("dir", message.getDirection());
		}

		if (message.getVibrate() != null) {
			attributes.put("vibrate", message.getVibrate());
		}

		if (!Strings.isNullOrEmpty(message.getSound())) {
			attributes.put("sound", message.getSound());
		}

		if (message.getTimestamp() > 0) {
			attributes.put("timestamp", message.getTimestamp());
		}

		if (!Strings.isNullOrEmpty(message.getTag())) {
			attributes.put("tag", message.getTag());
		}

		if (message.isRenotify()) {
			attributes.put("renotify", message.isRenotify());
		}

		if (message.isRequireInteraction()) {
			attributes.put("requireInteraction", message.isRequireInteraction());
		}

		if (message.isSilent()) {
			attributes.put("silent", message.isSilent());
			// Silent should overrule the vibrate
			attributes.remove("vibrate");
		}

		if (message.getData() != null) {
			attributes.put("data", message.getData());
		}

		// Added to every payload regardless of the message.
		attributes.put("isBaqend", true);

		// Attribute order in the output follows the HashMap and is not fixed.
		return JsonFormat.GSON.toJson(attributes);
	}
}
