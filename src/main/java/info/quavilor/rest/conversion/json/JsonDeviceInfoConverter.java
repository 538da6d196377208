/*
 * Converts device registrations to JSON and back. Writing emits the device type's enum name and
 * the stored subscription object, and nests the device through the OObject conversion only when it
 * is present. Reading parses the enum name, keeps the subscription as a raw JsonObject, and
 * converts the device with a child context whose bucket is the device bucket.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.SimpleContext;
import info.quavilor.rest.error.RestException;

/**
 * Device registrations as {"deviceType": "WebPush", "subscription": {..}, "device": {..}}; the
 * device is an object of the Device class and may be left out (a legacy registration).
 */
@Accept("application/json")
public class JsonDeviceInfoConverter extends Converter<DeviceInfo, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, DeviceInfo source, Class<?>[] genericParams) throws RestException {
        JsonObject json = new JsonObject();
        // name() writes the enum constant's name; reading uses valueOf, which needs that exact
        // name and throws IllegalArgumentException otherwise.
        json.addProperty("deviceType", source.getDeviceType().name());
        json.add("subscription", source.getSubscription());
        if (source.getDevice() != null) {
            json.add("device", toFormat(context, OObject.class, source.getDevice()));
        }
        return json;
    }

    @Override
    public DeviceInfo toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        JsonObject json = source.getAsJsonObject();
        // The child context sets bucket to DEVICE, so the device is read against that class even
        // without an id, while other arguments still come from the caller's context, which stays
        // unchanged.
        SimpleContext deviceContext = new SimpleContext(context);
        deviceContext.setArgument("bucket", Bucket.DEVICE);
        JsonElement subscription = json.get("subscription");
        // A missing "deviceType" member makes getAsString fail with NullPointerException; a
        // missing or null subscription becomes null.
        return new DeviceInfo(DeviceInfo.DeviceType.valueOf(json.get("deviceType").getAsString()),
                subscription == null || subscription.isJsonNull() ? null : subscription.getAsJsonObject(),
                (ODevice) toObject(deviceContext, OObject.class, json.get("device")));
    }
}
