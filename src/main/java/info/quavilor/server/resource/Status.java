/*
 * Reports service health: GET sends the health status when all critical services are healthy and
 * fails the request otherwise; HEAD runs the same check without a body.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.ServiceStatusError;
import info.quavilor.common.typesystem.HealthStatus;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.HealthService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Status extends BaseResource {

  private static final Logger LOG = LoggerFactory.getLogger(Status.class);

  private final HealthService healthService;

  @Inject
  public Status(HealthService healthService) {
    this.healthService = healthService;
  }

  @Override
  public CompletableFuture<Void> doHeadAsync(Request request, Response response)
      throws RestException,
      IOException {
    // HEAD reuses the GET check and then resets the buffer, so only the status and headers remain.
    return doGetAsync(request, response).thenRun(response::resetBuffer);
  }

  @Override
  public CompletableFuture<Void> doGetAsync(Request request, Response response) {
    return healthService.getStatus()
        .thenAccept(status -> {
          if (status.criticalHealthy()) {
            response.sendEntity(status);
          } else {
            for (HealthStatus s : status.getServiceStatus()) {
              if (!s.isAvailable()) {
                // Each unavailable service is logged before the error is raised.
                LOG.warn("Service unhealthy: {}", s);
              }
            }
            // Wrapped in CompletionException so the returned future completes exceptionally with
            // the ServiceStatusError.
            throw new CompletionException(new ServiceStatusError(status.getServiceStatus()));
          }
        });
  }

}
