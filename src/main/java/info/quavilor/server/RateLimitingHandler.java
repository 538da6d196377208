/*
 * Screens each request before the rest of the handler list. Requests under the banned path and
 * those from node or admin users pass untouched. All others go to RateLimitingService, and a true
 * answer marks the request handled, so later handlers are skipped.
 */
package info.quavilor.server;

import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.services.RateLimitingService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RateLimitingHandler extends AbstractHandler {
  private final TokenService tokenService;
  private final RateLimitingService rateLimitingService;
  /**
   * A prefix built from apiBasePath; for example, "/v1" gives "/v1/banned".
   */
  private final String banned;

  public RateLimitingHandler(info.quavilor.rest.util.Module module) {
    this.tokenService = module.moduleInstance(TokenService.class);
    this.rateLimitingService = module.moduleInstance(RateLimitingService.class);
    QuavilorConfiguration configuration = module.moduleInstance(QuavilorConfiguration.class);
    this.banned = configuration.apiBasePath() + "/banned";
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    SignedUserInfo user = null;
    try {
      user = tokenService.getSignedUserInfo(request, response);
    } catch (RestException e) {
      // an invalid token is treated like no token
    }

    // Returning without setHandled lets the next handler in the list process the request.
    if (target.startsWith(banned)) {
      return;
    }

    if (user != null && (user.isNode() || user.isAdmin())) {
      return;
    }

    // When limit returns true, the request is marked handled, so no later handler processes it.
    boolean limited = rateLimitingService.limit(baseRequest, response);
    if (limited) {
      baseRequest.setHandled(true);
    }
  }
}
