package info.quavilor.sns;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.Quavilor;
import info.quavilor.server.services.pushnotification.PushNotificationAPNS;
import info.quavilor.server.services.pushnotification.PushNotificationFCM;
import info.quavilor.util.QuavilorRegistry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the {@code sns} binding, the mobile push service (Android through FCM, iOS through
 * APNS) that is not part of this build. It keeps everything in memory: the FCM key and the APNS
 * certificate it was configured with, and each push it was handed, as the platform message built
 * from the push message for the device's token. Nothing leaves this process.
 * A device registers with the subscription {"token": "<device token>"}; the platform must be
 * configured first. The subscription stored for the device gains the endpoint of the token on
 * that platform, so registering a token again finds the same endpoint.
 */
public class SNS implements Quavilor, PushNotificationFCM, PushNotificationAPNS {

    /**
     * One push as handed to the platform.
     */
    public record Push(DeviceInfo.DeviceType platform, String token, JsonObject message) {
    }

    private final List<Push> pushes = new CopyOnWriteArrayList<>();
    private volatile String fcmKey;
    private volatile String apnsCertificate;
    private volatile String apnsPrivateKey;
    private volatile boolean apnsSandbox;

    @Override
    public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
        registry.getModule().bindInstance(PushNotificationFCM.class, this);
        registry.getModule().bindInstance(PushNotificationAPNS.class, this);
    }

    @Override
    public void configure(String key) {
        fcmKey = key;
    }

    @Override
    public void configure(String certificate, String privateKey, boolean sandbox) {
        apnsCertificate = certificate;
        apnsPrivateKey = privateKey;
        apnsSandbox = sandbox;
    }

    @Override
    public JsonObject register(DeviceInfo info) throws RestException {
        DeviceInfo.DeviceType platform = info.getDeviceType();
        if ((platform == DeviceInfo.DeviceType.Android ? fcmKey : apnsCertificate) == null) {
            throw new BadRequest(platform + " push is not yet configured.");
        }
        JsonObject subscription = info.getSubscription();
        if (subscription == null || !subscription.has("token")) {
            throw new BadRequest("A device token is required to register a device for " + platform + ".");
        }
        JsonObject registered = subscription.deepCopy();
        registered.addProperty("endpoint", "sns:" + platform + "/" + subscription.get("token").getAsString());
        return registered;
    }

    @Override
    public List<ODevice> push(List<ODevice> devices, PushMessage msg) {
        for (ODevice device : devices) {
            DeviceInfo.DeviceType platform = DeviceInfo.DeviceType.valueOf(device.getDeviceOs());
            JsonObject message = new JsonObject();
            if (platform == DeviceInfo.DeviceType.IOS) {
                // APNS: the subject is not sent; custom data sits next to "aps".
                JsonObject aps = new JsonObject();
                aps.addProperty("alert", msg.getMessage());
                aps.addProperty("badge", msg.getNativeBadge());
                aps.addProperty("sound", msg.getSound());
                if (msg.getData() != null) {
                    msg.getData().entrySet().forEach(e -> message.add(e.getKey(), e.getValue()));
                }
                message.add("aps", aps);
            } else {
                JsonObject notification = new JsonObject();
                notification.addProperty("title", msg.getSubject());
                notification.addProperty("body", msg.getMessage());
                notification.addProperty("sound", msg.getSound());
                notification.addProperty("badge", msg.getNativeBadge());
                message.add("notification", notification);
                message.add("data", msg.getData());
            }
            pushes.add(new Push(platform, device.getDeviceSubscription().get("token").getAsString(), message));
        }
        return Collections.emptyList();
    }

    public List<Push> pushes() {
        return pushes;
    }

    public String fcmKey() {
        return fcmKey;
    }

    public String apnsCertificate() {
        return apnsCertificate;
    }

    public String apnsPrivateKey() {
        return apnsPrivateKey;
    }

    public boolean apnsSandbox() {
        return apnsSandbox;
    }
}
