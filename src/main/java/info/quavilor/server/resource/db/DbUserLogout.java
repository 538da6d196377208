/*
 * Logs the caller out over GET: the token service removes its cookie from the response, and the
 * request ends with 204 and no body. No user info is looked up first.
 */
package info.quavilor.server.resource.db;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class DbUserLogout extends AclResource {

  @Inject
  public DbUserLogout(TokenService tokenService) {
    super(tokenService);
  }

  @Override
  public void doGet(Request request, Response response)
      throws RestException, IOException {

    getTokenService().removeCookie(response);
    response.setStatus(204);
  }
}
