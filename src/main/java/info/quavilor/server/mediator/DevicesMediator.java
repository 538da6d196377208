/*
 * Forwards device lookups and deletions to a Devices implementation taken from the registry at
 * construction, when one is registered.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.Devices;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.List;

public class DevicesMediator implements Devices {

    private Devices delegate;

    @Inject
    public DevicesMediator(QuavilorRegistry registry) {
        // When none is registered the delegate stays null. Only getDevice checks for that, and it
        // returns null in that case.
        if (registry.isAvailable(Devices.class)) {
            this.delegate = registry.getAnyImplementation(Devices.class);
        }
    }

    @Override
    public List<ODevice> getDevices(List<ObjectRef> refs) {
        // Forwards the list and returns the delegate's devices as given.
        return delegate.getDevices(refs);
    }

    @Override
    public ODevice getDevice(ObjectRef ref) {
        // Without a registered implementation no device can exist.
        return delegate == null ? null : delegate.getDevice(ref);
    }

    @Override
    public ODevice getDeviceByEndpoint(String endpoint) {
        return delegate.getDeviceByEndpoint(endpoint);
    }

    @Override
    public void deleteDevices(List<ObjectRef> refs) {
        delegate.deleteDevices(refs);
    }

    @Override
    public void deleteDevices(DeviceInfo.DeviceType deviceType) {
        delegate.deleteDevices(deviceType);
    }
}
