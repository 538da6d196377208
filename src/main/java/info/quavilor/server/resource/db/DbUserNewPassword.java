/*
 * Sets a new password. The caller's user info is resolved first, then the UserNewPassword body is
 * read, and both are passed with the request and response to the register-and-login service. The
 * value that service's future completes with is sent as the response entity, and an exceptional
 * completion propagates through the returned future.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;

import java.util.concurrent.CompletableFuture;

public class DbUserNewPassword extends AclResource {

  private final RegisterAndLoginService service;

  @Inject
  public DbUserNewPassword(TokenService tokenService,
      RegisterAndLoginService registerAndLoginService) {
    super(tokenService);
    this.service = registerAndLoginService;
  }

  @Override
  public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException {
    UserInfo requestUserInfo = getUserInfo(request, response);
    UserNewPassword newPassword = request.readEntity();

    return this.service.newPassword(request, response, newPassword, requestUserInfo)
        .thenAccept(response::sendEntity);
  }
}
