/*
 * Builds an example web push device whose info is a subscription object, shaped like the Push API
 * output, with an endpoint and its keys.
 */
package info.quavilor.common.sample;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.rest.util.Module;

public class DeviceInfoSample {

    /**
     * A browser push subscription as produced by the Push API.
     */
    public static DeviceInfo createSampleObject(Module module) {
        // The keys object sits inside the subscription under the name keys, next to the endpoint,
        // as in a subscription's JSON form.
        JsonObject keys = new JsonObject();
        keys.addProperty("p256dh", "BNcRdreALRFXTkOOUHK1EtK2wtaz5Ry4YfYCA_0QTpQtUbVlUls0VJXg7A8u-Ts1XbjhazAkj7I99e8QcYP7DkM");
        keys.addProperty("auth", "tBHItJI5svbpez7KI4CCXg");
        JsonObject subscription = new JsonObject();
        subscription.addProperty("endpoint", "https://push.example.com/send/c1KrmpTuRm");
        subscription.add("keys", keys);
        return new DeviceInfo(DeviceInfo.DeviceType.WebPush, subscription, null);
    }
}
