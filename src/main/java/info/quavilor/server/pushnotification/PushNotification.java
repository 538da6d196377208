/*
 * Contract for a push channel: register turns DeviceInfo into JSON metadata, push sends a
 * PushMessage to a list of devices and returns an ODevice list, and unregister receives stored
 * metadata but by default ignores it.
 */
package info.quavilor.server.pushnotification;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.error.RestException;

import java.util.List;

public interface PushNotification {

    JsonObject register(DeviceInfo info) throws RestException;

    default void unregister(List<JsonObject> metadata) throws RestException {
    }

    List<ODevice> push(List<ODevice> devices, PushMessage msg) throws RestException;
}
