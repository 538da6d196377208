/*
 * Returns the user object that the token service loads for the request, answering NotFound when no
 * user can be loaded.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class DbUserMe extends AclResource {

  @Inject
  public DbUserMe(TokenService tokenService) {
    super(tokenService);
  }

  @Override
  public void doGet(Request request, Response response)
      throws RestException, IOException {

    OUser user;
    try {
      UserResult userResult = getTokenService().loadUser(request, response);
      user = userResult == null ? null : userResult.getUserObject();
    } catch (BadCredentials ignored) {
      user = null;
    }

    if (user == null) {
      throw new NotFound("Can't find user by token.");
    }
    response.sendEntity(user);
  }
}
