package info.quavilor.predefined;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.sample.PushMessageSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.rest.error.BadRequest;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines a push message.
 */
@Sample(PushMessageSample.class)
public class PushMessage {
	/**
	 * The text send to devices.
	 */
	private final String message;
	/**
	 * The specified devices.
	 */
	private final List<ObjectRef> devices;
	/**
	 * The subject of a push message. Nothing will be send to iOS devices.
	 */
	private final String subject;
	/**
	 * Sounds can be sent as notification for received push messages on iOS and
	 * Android. Use {@code null} to suppress any sound effects.
	 */
	private final String sound;
	/**
	 * The badge as number that should show up on your application’s icon
	 * on Android and iOS.
	 */
	private final int nativeBadge;
	/**
	 * The icon attribute is chrome specific.
	 */
	private final String icon;
	/**
	 * The image attribute is chrome specific.
	 */
	private final String image;
	/**
	 * The direction attribute is chrome specific.
	 */
	private final String direction;
	/**
	 * The web badge attribute is chrome specific.
	 */
	private final String webBadge;
	/**
	 * The action attribute is chrome specific.
	 */
	private final PushMessageAction[] actions;
	/**
	 * The vibrate attribute is chrome specific.
	 */
	private final int[] vibrate;
	/**
	 * The timestamp attribute is chrome specific.
	 */
	private final long timestamp;
	/**
	 * The tag attribute is chrome specific.
	 */
	private final String tag;
	/**
	 * The renotify attribute is chrome specific.
	 */
	private final boolean renotify;
	/**
	 * The requireInteraction attribute is chrome specific.
	 */
	private final boolean requireInteraction;
	/**
	 * The silent attribute is chrome specific.
	 */
	private final boolean silent;
	/**
	 * The closeNotification attribute is chrome specific.
	 */
	private final boolean closeNotification;
	/**
	 * Low-level JSON data send to devices.
	 */
	private final JsonObject data;
	
	/**
	 * @param message           The text send to devices.
	 * @param subject           The subject of a push message. Nothing will be send to iOS
	 *                          devices.
	 * @param devices           The specified devices.
	 * @param sound             Sounds can be sent as notification for received push
	 *                          messages on iOS and Android. Use {@code null} to suppress any
	 *                          sound effects.
	 * @param data              Low-level JSON data send to devices.
	 * @param nativeBadge       The badge as number that should show up on the application's
	 *                          icon on Android and iOS.
	 * @param icon              The icon attribute is chrome specific.
	 * @param image             The image attribute is chrome specific.
	 * @param direction         The direction attribute is chrome specific.
	 * @param webBadge          The web badge attribute is chrome specific.
	 * @param actions           The action attribute is chrome specific.
	 * @param vibrate           The vibrate attribute is chrome specific.
	 * @param timestamp         The timestamp attribute is chrome specific.
	 * @param tag               The tag attribute is chrome specific.
	 * @param renotify          The renotify attribute is chrome specific.
	 * @param requireInteraction The requireInteraction attribute is chrome specific.
	 * @param silent            The silent attribute is chrome specific.
	 * @param closeNotification The closeNotification attribute is chrome specific.
	 */
	public PushMessage(List<ObjectRef> devices, String message, String subject,
	                   String sound, int nativeBadge, String icon, String image,
	                   String direction, String webBadge, PushMessageAction[] actions,
	                   int[] vibrate, long timestamp, String tag, boolean renotify,
	                   boolean requireInteraction, boolean silent,
	                   boolean closeNotification, JsonObject data) {
		// Apart from the renotify rule, nothing is validated. The list and arrays are kept as
		// given, not copied.
		this.message = message;
		this.devices = devices;
		this.subject = subject;
		this.sound = sound;
		this.data = data;
		this.nativeBadge = nativeBadge;
		this.icon = icon;
		this.image = image;
		this.direction = direction;
		this.webBadge = webBadge;
		this.actions = actions;
		this.vibrate = vibrate;
		this.timestamp = timestamp;
		this.requireInteraction = requireInteraction;
		this.silent = silent;
		this.closeNotification = closeNotification;
		// Renotify survives only with the exact tag "renotify". For example, tag "news" with
		// renotify true is stored with renotify false. fromJson rejects that case instead of
		// correcting it.
		if (verifyRenotify(tag, renotify)) {
			this.tag = tag;
			this.renotify = renotify;
		}
		else {
			this.tag = tag;
			this.renotify = false;
		}
	}
	
	/**
	 * @return The text send to devices.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @return The specified devices.
	 */
	public List<ObjectRef> getDevices() {
		return devices;
	}
	
	/**
	 * @return The subject of a push message. Nothing will be send to iOS devices.
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * @return Sounds can be sent as notification for received push messages on iOS
	 * and Android. Use {@code null} to suppress any sound effects.
	 */
	public String getSound() {
		return sound;
	}
	
	/**
	 * @return Low-level JSON data send to devices.
	 */
	public JsonObject getData() {
		return data;
	}
	
	/**
	 * @return The badge as number that should show up on your application’s icon
	 * on Android and iOS.
	 */
	public int getNativeBadge() {
		return nativeBadge;
	}
	
	/**
	 * @return The icon attribute is chrome specific.
	 */
	public String getIcon() {
		return icon;
	}
	
	/**
	 * @return The image attribute is chrome specific.
	 */
	public String getImage() {
		return image;
	}
	
	/**
	 * @return The direction attribute is chrome specific.
	 */
	public String getDirection() {
		return direction;
	}
	
	/**
	 * @return The web badge attribute is chrome specific.
	 */
	public String getWebBadge() {
		return webBadge;
	}
	
	/**
	 * @return The action attribute is chrome specific.
	 */
	public PushMessageAction[] getActions() {
		return actions;
	}
	
	/**
	 * @return The vibrate attribute is chrome specific.
	 */
	public int[] getVibrate() {
		return vibrate;
	}
	
	/**
	 * @return The timestamp attribute is chrome specific.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * @return The tag attribute is chrome specific.
	 */
	public String getTag() {
		return tag;
	}
	
	/**
	 * @return The renotify attribute is chrome specific.
	 */
	public boolean isRenotify() {
		return renotify;
	}
	
	/**
	 * @return The requireInteraction attribute is chrome specific.
	 */
	public boolean isRequireInteraction() {
		return requireInteraction;
	}
	
	/**
	 * @return The silent attribute is chrome specific.
	 */
	public boolean isSilent() {
		return silent;
	}
	
	/**
	 * @return The closeNotification attribute is chrome specific.
	 */
	public boolean isCloseNotification() {
		return closeNotification;
	}
	
	/**
	 * Transforms this push message to a Json object.
	 *
	 * @return Json object representing this push message.
	 */
	public JsonObject toJson() {
		// "vibrate" and "actions" are always written, as empty arrays when null. Sound and image
		// are not written.
		JsonObject json = new JsonObject();
		
		JsonArray vibrate = new JsonArray();
		if (getVibrate() != null) {
			for (int i = 0; i < getVibrate().length; i++) {
				vibrate.add(getVibrate()[i]);
			}
		}
		json.add("vibrate", vibrate);
		
		JsonArray actions = new JsonArray();
		if (getActions() != null) {
			for (int i = 0; i < getActions().length; i++) {
				actions.add(getActions()[i].toJson());
			}
		}
		json.add("actions", actions);
		
		// Gson writes null strings and a null data object as JSON null rather than omitting the
		// key.
		json.addProperty("subject", getSubject());
		json.addProperty("message", getMessage());
		json.addProperty("nativeBadge", getNativeBadge());
		json.addProperty("icon", getIcon());
		json.addProperty("webBadge", getWebBadge());
		json.addProperty("direction", getDirection());
		json.addProperty("timestamp", getTimestamp());
		json.addProperty("tag", getTag());
		json.addProperty("renotify", isRenotify());
		json.addProperty("requireInteraction", isRequireInteraction());
		json.addProperty("silent", isSilent());
		json.addProperty("closeNotification", isCloseNotification());
		json.add("data", getData());
		
		JsonArray devices = new JsonArray();
		// Devices must be non-null. Each one is written as its path string, which fromJson reads
		// back with ObjectRef.parse.
		getDevices().stream().forEach(o -> devices.add(new JsonPrimitive(o.getAsPath())));
		json.add("devices", devices);
		return json;
	}
	
	/**
	 * Creates a push message from a Json object.
	 *
	 * @param json The Json object that contains information to create a push
	 *             message.
	 * @return Push message defined in the Json object.
	 * @throws BadRequest If renotify is set with a tag other than "renotify".
	 */
	public static PushMessage fromJson(JsonElement json) throws BadRequest {
		// "devices" (an array) and "message" are required; a missing one throws
		// NullPointerException. Input that is not a JSON object throws IllegalStateException.
		JsonObject obj = json.getAsJsonObject();
		
		List<ObjectRef> devices = new LinkedList<>();
		obj.getAsJsonArray("devices").forEach(o -> devices.add(ObjectRef.parse(o.getAsString())));
		
		String message = obj.get("message").getAsString();
		String subject = obj.has("subject") ? obj.get("subject").getAsString() : null;
		// Sound is the only string here that accepts an explicit JSON null. For subject, icon,
		// image, direction and tag, a present null throws UnsupportedOperationException from
		// getAsString.
		String sound = obj.has("sound") && !obj.get("sound").isJsonNull() ? obj.get("sound").getAsString() : null;
		String icon = obj.has("icon") ? obj.get("icon").getAsString() : null;
		// The generic "badge" key is a fallback used only when the specific key is absent. A
		// number fills nativeBadge and a string fills webBadge, so {"badge": "5"} gives webBadge
		// "5" and nativeBadge 0.
		JsonPrimitive badge = obj.getAsJsonPrimitive("badge");
		
		int nativeBadge;
		if (obj.has("nativeBadge")) {
			// An explicit null means no badge (0).
			nativeBadge = obj.get("nativeBadge").isJsonNull() ? 0 : obj.get("nativeBadge").getAsInt();
		}
		else {
			nativeBadge = (badge != null && badge.isNumber()) ? badge.getAsInt() : 0;
		}
		
		String webBadge;
		if (obj.has("webBadge")) {
			webBadge = obj.get("webBadge").isJsonNull() ? null : obj.get("webBadge").getAsString();
		}
		else {
			webBadge = (badge != null && badge.isString()) ? badge.getAsString() : null;
		}
		
		String image = obj.has("image") ? obj.get("image").getAsString() : null;
		String direction = obj.has("direction") ? obj.get("direction").getAsString() : null;
		
		int[] vibrate;
		// A "vibrate" value that is not an array is ignored and becomes null, which toJson later
		// writes as [].
		if (obj.has("vibrate") && obj.get("vibrate").isJsonArray()) {
			JsonArray vibrateArray = obj.get("vibrate").getAsJsonArray();
			vibrate = new int[vibrateArray.size()];
			for (int i = 0; i < vibrateArray.size(); i++) {
				vibrate[i] = vibrateArray.get(i).getAsInt();
			}
		}
		else {
			vibrate = null;
		}
		
		PushMessageAction[] actions;
		if (obj.has("actions") && obj.get("actions").isJsonArray()) {
			JsonArray actionsArray = obj.get("actions").getAsJsonArray();
			actions = new PushMessageAction[actionsArray.size()];
			for (int i = 0; i < actionsArray.size(); i++) {
				// Every action object needs "action", "title" and "icon"; a missing key throws
				// NullPointerException.
				actions[i] = new PushMessageAction(
						actionsArray.get(i).getAsJsonObject().get(
								"action").getAsString(),
						actionsArray.get(i).getAsJsonObject().get(
								"title").getAsString(),
						actionsArray.get(i).getAsJsonObject().get("icon").getAsString());
			}
		}
		else {
			actions = null;
		}
		
		// Absent numbers default to 0 and absent flags to false.
		long timestamp = obj.has("timestamp") ? obj.get("timestamp").getAsLong() : 0;
		String tag = obj.has("tag") ? obj.get("tag").getAsString() : null;
		boolean renotify = obj.has("renotify") ? obj.get("renotify").getAsBoolean() : false;
		boolean requireInteraction = obj.has("requireInteraction") ? obj.get("requireInteraction").getAsBoolean() : false;
		boolean silent = obj.has("silent") ? obj.get("silent").getAsBoolean() : false;
		boolean closeNotification = obj.has("closeNotification") ? obj.get("closeNotification").getAsBoolean() : false;
		// If present, "data" must be a JSON object.
		JsonObject data = obj.has("data") ? obj.get("data").getAsJsonObject() : null;
		
		// Here the invalid combination is rejected; the constructor would instead clear renotify
		// silently.
		if (!verifyRenotify(tag, renotify)) {
			throw new BadRequest("You can't set renotify true and have another tag than renotify.");
		}
		
		return new PushMessage(devices, message, subject, sound, nativeBadge,
		                       icon, image, direction, webBadge, actions, vibrate,
		                       timestamp, tag, renotify, requireInteraction, silent,
		                       closeNotification, data);
	}
	
	/**
	 * False only when renotify is true and the tag is not exactly "renotify" (case-sensitive, so a
	 * null tag also fails).
	 */
	public static boolean verifyRenotify(String tag, boolean renotify) {
		if ((renotify && "renotify".equals(tag)) || !renotify) {
			return true;
		}
		
		return false;
	}
}
