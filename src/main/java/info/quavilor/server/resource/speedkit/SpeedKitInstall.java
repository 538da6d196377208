/*
 * Serves an install script looked up by the d argument through SpeedKitService. A load failure
 * reported as InstantiationException becomes BadRequest, and a missing installation or empty
 * script gives 404. Otherwise the script is sent with caching headers keyed on the installation's
 * reference.
 */
package info.quavilor.server.resource.speedkit;

import com.google.common.base.Strings;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.SpeedKitService;
import info.quavilor.server.speedkit.SpeedKitInstallation;

import java.io.IOException;
import java.time.Duration;

public class SpeedKitInstall extends SpeedKitResource {

  private final SpeedKitService skService;
  /**
   * A TTL pair of 30 minutes (1800 s) and one hour (3600 s), shared by all requests and passed to
   * addCachingHeaders.
   */
  private static final TTLParameters TTL = new TTLParameters(Duration.ofMinutes(30).toSeconds(), Duration.ofHours(1).toSeconds());

  @Inject
  public SpeedKitInstall(SpeedKitService skService, CachingService cachingService) {
    super(cachingService);
    this.skService = skService;
  }

  @Override
  public void doGet(Request request, Response response) throws RestException, IOException {
    SpeedKitInstallation skInstallation;
    try {
      skInstallation = skService.loadInstallScript((String) request.getArgument("d"));
    } catch (InstantiationException e) {
      throw new BadRequest(e.getMessage(), e);
    }
    // A null installation and an empty script both lead to the 404 branch, so skInstallation is
    // never null where the else branch calls getRef.
    String script = (skInstallation != null) ? skInstallation.asInstallScript() : null;
    if (Strings.isNullOrEmpty(script)) {
      send404(response);
    } else {
      addCachingHeaders(request, response, skInstallation.getRef(), TTL);
      sendResponse(request, response, script.getBytes());
    }
  }
}
