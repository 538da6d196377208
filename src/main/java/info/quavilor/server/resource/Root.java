/*
 * Root resource that redirects browsers to the dashboard when one is configured and otherwise
 * lists the sub-resources.
 */
package info.quavilor.server.resource;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;

public class Root extends BaseResource {

  private boolean dashboardEnabled;

  @Inject
  public Root(QuavilorConfiguration configuration) {
    // Fixed at construction; a dashboard configured later has no effect on redirects.
    dashboardEnabled = configuration.dashboard() != null;
  }

  @Override
  public void doGet(Request request, Response response) throws RestException, IOException {
    if (dashboardEnabled) {
      String accept = request.getHeader(HttpHeader.ACCEPT.asString());
      // Only clients whose Accept header contains text/html are redirected; API clients get the
      // listing.
      if (accept != null && accept.contains("text/html")) {
        response.sendRedirect(301, "/dashboard/");
        return;
      }
    }
    response.sendEntity(listSubResources(request));
  }
}
