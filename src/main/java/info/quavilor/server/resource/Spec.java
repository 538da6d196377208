/*
 * Serves the REST API specification, attaching the configured API base path to the request first.
 */
package info.quavilor.server.resource;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;

import java.io.IOException;

public class Spec extends BaseResource {

  private final info.quavilor.rest.service.Spec spec;
  private QuavilorConfiguration configuration;

  @Inject
  public Spec(info.quavilor.rest.service.Spec spec, QuavilorConfiguration configuration) {
    this.spec = spec;
    this.configuration = configuration;

  }

  @Override
  public void doGet(Request request, Response response) throws RestException, IOException {
    // Stores the base path as a request argument before the spec is written to the response.
    request.setArgument("basePath", configuration.apiBasePath());
    response.sendEntity(spec);
  }

}
