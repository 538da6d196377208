/*
 * Changes the caller's username by passing the UserChangeUsername body and the caller's user info
 * to the register-and-login service. The user info is obtained before the body is read. The
 * request completes with status 204 and no body once the service's future completes, and the
 * object that future yields is discarded.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserChangeUsername;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbUserChangeUsername extends AclResource {

  private final RegisterAndLoginService service;

  @Inject
  public DbUserChangeUsername(TokenService tokenService, RegisterAndLoginService service) {
    super(tokenService);
    this.service = service;
  }

  public CompletableFuture<Void> doPostAsync(Request request, Response response)
      throws RestException, IOException {

    UserInfo userInfo = getUserInfo(request, response);
    UserChangeUsername changeUsername = request.readEntity();

    return this.service.changeUsername(changeUsername, userInfo, request, response)
        .thenAccept(oObject -> response.setStatus(204));
  }
}
