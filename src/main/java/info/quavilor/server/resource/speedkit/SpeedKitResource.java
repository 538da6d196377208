/*
 * Base for the Speed Kit script resources: subclasses call addCachingHeaders and then
 * sendResponse. sendResponse sets an ETag from the bytes and either answers 304 to a matching
 * conditional request or writes the bytes as UTF-8 JavaScript. Null or empty content, and callers
 * of send404, get status 404.
 */
package info.quavilor.server.resource.speedkit;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.resource.BaseResource;
import info.quavilor.server.services.CachingService;

import java.io.IOException;

import org.eclipse.jetty.http.HttpStatus;

public class SpeedKitResource extends BaseResource {

  private final CachingService cachingService;

  public SpeedKitResource(CachingService cachingService) {
    this.cachingService = cachingService;
  }

  public static void send404(Response response) {
    response.setStatus(HttpStatus.NOT_FOUND_404);
  }

  private void sendBytes(Request request, Response response, byte[] bytes, String etag) throws IOException {
    // isUnmodified compares the request with the ETag just set; on a match only the 304 status is
    // set and no body is written.
    if (isUnmodified(request, etag)) {
      response.setStatus(HttpStatus.NOT_MODIFIED_304);
    } else {
      response.setContentType("text/javascript; charset=UTF-8");
      // The length is the byte count, not the character count, so it matches what is written.
      response.setContentLength(bytes.length);
      response.getOutputStream().write(bytes);
      response.getOutputStream().close();
    }
  }

  protected void addCachingHeaders(Request request, Response response, Ref ref, TTLParameters ttl) {
    // The given TTL gets stale-while-revalidate bounded by the service's maximum TTL and swCache
    // set to true, before browser headers and a surrogate key are added.
    TTLParameters ttlParameters = ttl.staleWhileRevalidate(cachingService.getMaxTtl()).swCache(true);
    cachingService.cacheInBrowser(request, response, ref, ttlParameters);
    cachingService.addSurrogateKey(response, request);
  }

  protected void sendResponse(Request request, Response response, byte[] bytes) throws IOException {
    if (bytes != null && bytes.length > 0) {
      // The ETag is computed from the bytes and set on the response before sendBytes checks the
      // request against it.
      String etag = cachingService.setETag(response, new byte[][]{bytes});
      sendBytes(request, response, bytes, etag);
    } else {
      send404(response);
    }
  }
}
