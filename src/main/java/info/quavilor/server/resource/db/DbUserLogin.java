/*
 * Logs a user in from the UserLogin body. The service returns the user object, the token service
 * generates an authorization token for it and sets it on the response, and only then is the user
 * object sent as the entity. The login's isGlobal flag is passed through to token generation.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.BaseResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class DbUserLogin extends BaseResource {

  private final RegisterAndLoginService service;
  private TokenService tokenService;

  @Inject
  public DbUserLogin(RegisterAndLoginService service, TokenService tokenService) {
    this.service = service;
    this.tokenService = tokenService;
  }

  @Override
  public void doPost(Request request, Response response)
      throws RestException, IOException {

    UserLogin userLogin = request.readEntity();

    OUser userObj = this.service.loginUser(userLogin);

    this.tokenService.generateAndSetAuthorizationToken(userObj, userLogin.isGlobal(), response);

    response.sendEntity(userObj);
  }
}
