/*
 * Returns the device the push service finds for this request, or NotFound when it finds none. It
 * extends BaseResource and takes no token service, so it resolves no user info itself.
 */
package info.quavilor.server.resource.db;

import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.BaseResource;
import info.quavilor.server.services.PushNotificationService;

import java.io.IOException;

public class DbDeviceRegistered extends BaseResource {

  private final PushNotificationService pushService;

  @Inject
  public DbDeviceRegistered(PushNotificationService pushService) {
    this.pushService = pushService;
  }

  @Override
  public void doGet(Request request, Response response)
      throws RestException, IOException {
    ODevice device = this.pushService.getDevice(request, response);

    if(device == null){
      throw new NotFound("Device not found.");
    }

    response.sendEntity(device);
  }
}
