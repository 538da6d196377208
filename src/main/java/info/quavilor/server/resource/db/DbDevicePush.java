/*
 * Sends a push message for a caller that holds the NODE permission. The permission is checked
 * before the body is read, so a caller without it gets PermissionDenied and no PushMessage is
 * parsed; otherwise the message is handed to the push service and the request ends with status 204
 * and no body.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.Devices;
import info.quavilor.predefined.PushMessage;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.PushNotificationService;
import info.quavilor.server.services.TokenService;

public class DbDevicePush extends AclResource {

  private final PushNotificationService pushService;

  private final Devices devices;

  @Inject
  public DbDevicePush(PushNotificationService pushService,
      Devices devices,
      TokenService tokenService) {
    super(tokenService);
    this.pushService = pushService;
    this.devices = devices;
  }

  @Override
  public void doPost(Request request, Response response) throws RestException{
    UserInfo userInfo = getUserInfo(request, response);
    if(!Permission.NODE.hasPermission(userInfo)) {
      throw new PermissionDenied();
    }

    PushMessage pushMessage = request.readEntity();
    pushService.push(pushMessage);

    response.setStatus(204);
  }
}
