/*
 * Routes push sending, device registration and unregistration to a per-platform carrier chosen by
 * device type, and tracks a client's device through a cookie. The constructor maps Android, IOS
 * and WebPush to the injected carriers. A lookup that yields no carrier logs and throws
 * UnsupportedDeviceType. push groups the target devices by their OS string and hands each group to
 * its carrier. The devices the carriers return are deleted from the device store and then
 * unregistered through unregisterDevices. getDevice turns the device cookie into a stored device
 * and removes the cookie when that device no longer exists.
 */
package info.quavilor.server.services;

import com.google.gson.JsonObject;

import info.quavilor.common.error.UnsupportedDeviceType;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.Devices;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.PushMessage;
import info.quavilor.push.WebPushNotification;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Nullable;
import info.quavilor.server.pushnotification.PushNotification;
import info.quavilor.server.services.pushnotification.PushNotificationAPNS;
import info.quavilor.server.services.pushnotification.PushNotificationFCM;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationService extends Service {

    private final static Logger LOG = LoggerFactory.getLogger(PushNotificationService.class);

    /**
     * Keyed by device type. HashMap stores the null carriers as values, so a null from get covers
     * both a missing key and a carrier that was not injected.
     */
    private final Map<DeviceInfo.DeviceType, PushNotification> carriers = new HashMap<>();
    private final Devices devices;

    @Inject
    public PushNotificationService(@Nullable Devices devices, @Nullable PushNotificationAPNS apns,
                                   @Nullable PushNotificationFCM gcm, WebPushNotification webPush) {
        // The FCM carrier, passed in as gcm, serves Android devices.
        carriers.put(DeviceInfo.DeviceType.Android, gcm);
        carriers.put(DeviceInfo.DeviceType.IOS, apns);
        carriers.put(DeviceInfo.DeviceType.WebPush, webPush);
        this.devices = devices;
    }

    /**
     * Empty on purpose in effect: the carriers are fixed at construction, so a configuration
     * update changes nothing here.
     */
    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {

    }

    public void push(PushMessage pushMessage) throws RestException {
        List<ODevice> deviceObjs = devices.getDevices(pushMessage.getDevices());
        // Groups by the OS string, which must equal a DeviceType constant name because valueOf
        // below throws IllegalArgumentException otherwise. Devices with OS "Android", "Android"
        // and "IOS" form two groups.
        Map<String, List<ODevice>> collect =
                deviceObjs.stream().collect(Collectors.groupingBy(ODevice::getDeviceOs));
        List<ODevice> result = new LinkedList<>();
        // The first group without a carrier throws, so groups already sent stay sent and the
        // deletion below is skipped. The group order depends on the map, not on the request.
        for (Map.Entry<String, List<ODevice>> entry : collect.entrySet()) {
            DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.valueOf(entry.getKey());
            PushNotification carrier = carriers.get(deviceType);
            if (carrier != null) {
                result.addAll(carrier.push(entry.getValue(), pushMessage));
            } else {
                LOG.error("{} not available. Could not push message({}) : {}", deviceType.name(),
                        pushMessage.getSubject(), pushMessage.getMessage());
                throw new UnsupportedDeviceType(deviceType);
            }
        }
        // Devices are removed from the store first and then unregistered with their carriers,
        // which regroups them by OS.
        if (!result.isEmpty()) {
            this.devices.deleteDevices(
                    result.stream().map(OObject::getRef).collect(Collectors.toList()));
            unregisterDevices(result);
        }
    }

    public JsonObject registerDevice(DeviceInfo device) throws RestException {
        PushNotification carrier = carriers.get(device.getDeviceType());
        if (carrier != null) {
            // The carrier's JSON result is passed back to the caller unchanged.
            return carrier.register(device);
        } else {
            LOG.info("{} not available. Could not register device : {}", device.getDeviceType(),
                    device);
            throw new UnsupportedDeviceType(device.getDeviceType());
        }
    }

    public void unregisterDevice(ODevice device) throws RestException {
        // An OS string that names no DeviceType throws IllegalArgumentException before any carrier
        // lookup.
        DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.valueOf(device.getDeviceOs());
        PushNotification carrier = carriers.get(deviceType);
        if (carrier != null) {
            // The single subscription is wrapped in a list so it goes through the same carrier
            // call as the bulk path.
            carrier.unregister(Collections.singletonList(device.getDeviceSubscription()));
        } else {
            LOG.info("{} not available. Could not unregister device : {}", deviceType,
                    device.getId());
            throw new UnsupportedDeviceType(deviceType);
        }
    }

    /**
     * The parameter shadows the devices field, so inside this method devices is the list being
     * unregistered, not the store.
     */
    public void unregisterDevices(List<ODevice> devices) throws RestException {
        Map<String, List<ODevice>> collect =
                devices.stream().collect(Collectors.groupingBy(ODevice::getDeviceOs));
        for (Map.Entry<String, List<ODevice>> entry : collect.entrySet()) {
            DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.valueOf(entry.getKey());
            PushNotification carrier = carriers.get(deviceType);
            if (carrier != null) {
                carrier.unregister(entry.getValue().stream().map(ODevice::getDeviceSubscription)
                        .collect(Collectors.toList()));
            } else {
                LOG.error("{} not available. Could unregister devices.", deviceType.name());
                throw new UnsupportedDeviceType(deviceType);
            }
        }
    }

    /**
     * Returns null when no usable cookie exists. If the cookie names a device the store no longer
     * has, the cookie is removed and null is returned.
     */
    public ODevice getDevice(Request request, Response response) {
        ObjectRef deviceRef = getDeviceRefByCookie(request);
        if (deviceRef != null) {
            ODevice device = devices.getDevice(deviceRef);
            if (device == null) {
                removeCookie(response);
            }
            return device;
        }
        return null;
    }

    /**
     * Returns the first cookie named COOKIE_NAME whose value parses to a DEVICE-bucket reference.
     * Values that fail to parse or point to another bucket are skipped. A request with no cookies
     * yields null.
     */
    private ObjectRef getDeviceRefByCookie(Request request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(DeviceInfo.COOKIE_NAME)) {
                    try {
                        ObjectRef ref = ObjectRef.parse(cookie.getValue());
                        if (!ref.getBucket().equals(Bucket.DEVICE)) {
                            continue;
                        }
                        return ref;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }

    public void setDeviceInfoCookie(Response response, ODevice device) {
        // The device's path form is what getDeviceRefByCookie later reads back through
        // ObjectRef.parse.
        setCookie(response, device.getAsPath(), DeviceInfo.COOKIE_MAX_AGE);
    }

    public void removeCookie(Response response) {
        // Under the Servlet API, a max age of 0 tells the browser to delete the cookie, so the
        // value does not matter.
        setCookie(response, null, 0);
    }

    private void setCookie(Response response, String value, int maxAge) {
        Cookie cookie = new Cookie(DeviceInfo.COOKIE_NAME, value);
        cookie.setMaxAge(maxAge);
        // The path "/" is the same for setting and removing, so the removal replaces the same
        // cookie.
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
