package info.quavilor.pluggable;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.ODevice;

import java.util.List;

/**
 * Reads and removes the devices registered for push notifications
 */
public interface Devices {

	public List<ODevice> getDevices(List<ObjectRef> refs);

	public ODevice getDevice(ObjectRef ref);

	/**
	 * @param endpoint the endpoint of the device's push subscription
	 */
	public ODevice getDeviceByEndpoint(String endpoint);

	public void deleteDevices(List<ObjectRef> refs);

	public void deleteDevices(DeviceInfo.DeviceType deviceType);
}
