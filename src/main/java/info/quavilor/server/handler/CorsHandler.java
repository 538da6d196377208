/*
 * Adds CORS response headers to each client request and rejects requests that the CorsService does
 * not accept. The constructor reads the service and the CDN caching flag from the module once.
 * handle runs only for the original REQUEST dispatch and calls replyWithCorsHeadersOnOriginRequest
 * in both outcomes. It ends the request with 403 only when verification fails. Otherwise it leaves
 * the request unhandled, so later handlers produce the response.
 */
package info.quavilor.server.handler;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.util.Module;
import info.quavilor.server.services.CorsService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorsHandler extends AbstractHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CorsHandler.class);

    private final CorsService corsService;
    private final boolean cdnCaching;

    public CorsHandler(Module module) {
        this.corsService = module.moduleInstance(CorsService.class);
        QuavilorConfiguration.CachingConfig caching = module.moduleInstance(QuavilorConfiguration.class).caching();
        this.cdnCaching = caching.isCdnCaching();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // Forwarded, included, error and async dispatches of the same request return here, so the
        // check and the headers are applied once per client request.
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            return;
        }

        // On rejection the CORS headers are still set before sendError, and setHandled(true) keeps
        // later handlers from processing the request.
        if (!corsService.verifyRequest(request)) {
            replyWithCorsHeadersOnOriginRequest(request, response);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            baseRequest.setHandled(true);
            return;
        }

        replyWithCorsHeadersOnOriginRequest(request, response);
    }

    /**
     * With CDN caching, one configured header carries the allowed origins, and its value does not
     * depend on the request. Otherwise the request's Origin is echoed back, and OPTIONS preflights
     * also get allowed methods, allowed headers and a max age.
     */
    private void replyWithCorsHeadersOnOriginRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // respond with only the single origin, if not configured to set up properly with the CDN caching
        if (cdnCaching) {
            response.setHeader(QuavilorHttpHeader.BAQEND_ALLOW_ORIGINS.toString(), corsService.getAllowedOrigins());
            return;
        }

        String origin = request.getHeader("Origin");
        // Requests without an Origin header are not cross-origin, so no CORS headers are added.
        if (origin == null) {
            return;
        }

        // The Origin is echoed instead of a wildcard because the CORS standard does not allow a
        // wildcard origin together with credentials.
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Allow-Origin", origin);
        response.setHeader("Access-Control-Expose-Headers", "Age, Date, ETag, Baqend-Acl, Baqend-Authorization-Token, Baqend-Created-At, Baqend-Size, Baqend-SW-Control, Location, Baqend-Speed-Kit, Baqend-Custom-Headers, X-Served-By, X-Cache, X-Timer");

        if (request.getMethod().equals(HttpMethod.OPTIONS.asString())) {
            response.setHeader("Access-Control-Allow-Methods", "OPTIONS, HEAD, GET, POST, PUT, DELETE");
            response.setHeader("Access-Control-Allow-Headers", "Content-Type, Cache-Control, If-Modified-Since, If-Unmodified-Since, If-Match, If-None-Match, Link, Pragma, Accept, Origin, Authorization, Baqend-Acl, Baqend-Custom-Headers");
            response.setHeader("Access-Control-Max-Age", String.valueOf((int)TimeUnit.DAYS.toSeconds(356)));
        }
    }

}
