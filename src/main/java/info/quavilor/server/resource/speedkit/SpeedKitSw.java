/*
 * Serves a script for a Speed Kit installation. The r argument names an installation object. The
 * script is loaded by the v argument, or by that reference when v is absent or empty. Bad input
 * and load failures become BadRequest, and an empty script found by reference gives 404.
 */
package info.quavilor.server.resource.speedkit;

import com.google.common.base.Strings;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.SpeedKitService;

import java.io.IOException;

public class SpeedKitSw extends SpeedKitResource {

  private final SpeedKitService speedKitService;

  @Inject
  public SpeedKitSw(SpeedKitService skService, CachingService cachingService) {
    super(cachingService);
    speedKitService = skService;
  }

  @Override
  public void doGet(Request request, Response response) throws RestException, IOException {
    // r is required even when v selects the script, because the reference also keys the caching
    // headers.
    if (!request.getArguments().containsKey("r")) {
      throw new BadRequest("Reference parameter r not found");
    }

    Ref ref;
    try {
      // Any failure to build the ObjectId from r, including an argument that is not a String, is
      // reported as an illegal revision.
      ref = ObjectRef.of(Bucket.SPEED_KIT_INSTALLATION, new ObjectId((String) request.getArgument("r")));
    } catch (Exception e) {
      throw new BadRequest("Illegal revision", e);
    }

    try {
      String version = request.getArgument("v");
      if (!Strings.isNullOrEmpty(version)) {
        byte[] swBytes = speedKitService.loadSWByVersion(version);
        // A version of exactly latest gets no caching headers; any other version is cached with
        // the maximum TTL.
        if (!version.equals("latest")) addCachingHeaders(request, response, ref, TTLParameters.MAX_TTL);
        // Null or empty bytes from the version lookup end in the 404 inside sendResponse.
        sendResponse(request, response, swBytes);
      } else {
        String sw = speedKitService.loadSWByRef(ref);
        if (Strings.isNullOrEmpty(sw)) {
          send404(response);
        } else {
          addCachingHeaders(request, response, ref, TTLParameters.MAX_TTL);
          sendResponse(request, response, sw.getBytes());
        }
      }
    } catch (RuntimeException e) {
      throw new BadRequest("error", e);
    } catch (InstantiationException e) {
      throw new BadRequest(e.getMessage(), e);
    }
  }
}
