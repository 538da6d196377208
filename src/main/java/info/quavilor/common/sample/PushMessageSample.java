/*
 * Builds an example push message by writing its JSON form and parsing it with
 * PushMessage.fromJson.
 */
package info.quavilor.common.sample;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Module;

public class PushMessageSample {

    public static PushMessage createSampleObject(Module module) throws BadRequest {
        JsonArray devices = new JsonArray();
        // Targets a single device, given as the path of a ref in the device bucket with a random
        // id.
        devices.add(ObjectRef.of(Bucket.DEVICE, ObjectIdSample.createSampleObject(module)).getAsPath());
        JsonObject message = new JsonObject();
        message.add("devices", devices);
        message.addProperty("message", "Your order has been shipped.");
        message.addProperty("subject", "Order update");
        message.addProperty("icon", "/icons/shop.png");
        // Parsing may throw BadRequest, which this method passes on to its caller.
        return PushMessage.fromJson(message);
    }
}
