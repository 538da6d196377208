/*
 * Rejects a device whose type has no push carrier, with the unsupported-device-type status code
 * and a message naming the device type.
 */
package info.quavilor.common.error;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * No push carrier is configured for the device type.
 */
public class UnsupportedDeviceType extends RestException {

    public UnsupportedDeviceType(DeviceInfo.DeviceType deviceType) {
        super(QuavilorStatusCodes.UNSUPPORTED_DEVICE_TYPE, "The device type " + deviceType + " is not supported.");
    }
}
