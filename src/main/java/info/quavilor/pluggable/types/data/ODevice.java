package info.quavilor.pluggable.types.data;

import com.google.gson.JsonObject;

/**
 * A device registered for push notifications
 */
public interface ODevice extends OObject {

    /**
     * @return the name of the device type
     */
    default String getDeviceOs() {
        return (String) getValue("deviceOs");
    }

    default void setDeviceOs(String deviceOs) {
        setValue("deviceOs", deviceOs);
    }

    /**
     * @return the push subscription, a hidden field
     */
    default JsonObject getDeviceSubscription() {
        return (JsonObject) getValue("_subscription");
    }

    default void setDeviceSubscription(JsonObject subscription) {
        setValue("_subscription", subscription);
    }
}
