package info.quavilor.common.typesystem;

import com.google.gson.JsonObject;

import info.quavilor.common.sample.DeviceInfoSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.pluggable.types.data.ODevice;

/**
 * A device registration: the push carrier, the subscription the carrier needs (for WebPush the
 * browser's PushSubscription) and optionally the device object to store. Registrations without a
 * device object are the legacy form, answered without a body.
 */
@Sample(DeviceInfoSample.class)
public class DeviceInfo {

    public enum DeviceType {
        Android, IOS, WebPush
    }

    /**
     * The cookie that holds the path of the registered device; it lives for a year.
     */
    public static final String COOKIE_NAME = "device";
    public static final int COOKIE_MAX_AGE = 60 * 60 * 24 * 365;

    private final DeviceType deviceType;
    private final JsonObject subscription;
    private final ODevice device;

    public DeviceInfo(DeviceType deviceType, JsonObject subscription, ODevice device) {
        this.deviceType = deviceType;
        this.subscription = subscription;
        this.device = device;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public JsonObject getSubscription() {
        return subscription;
    }

    /**
     * The device object sent with the registration, or null.
     */
    public ODevice getDevice() {
        return device;
    }

    public boolean isLegacySubscription() {
        return device == null;
    }
}
