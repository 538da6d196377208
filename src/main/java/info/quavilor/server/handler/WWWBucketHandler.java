/*
 * Serves non-API paths from the www file bucket by rewriting them under the API's file path and
 * then passing the request to the wrapped handler. Targets that start with the API base path are
 * left alone, and the wrapped handler is not called for them. With the dashboard redirect enabled,
 * a GET of "/" is first probed as HEAD. If no root file exists and the client accepts HTML, the
 * request gets a 303 to /dashboard/.
 */
package info.quavilor.server.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class WWWBucketHandler extends HandlerWrapper {

    private final String apiBasePath;
    private final String targetPath;
    private boolean enableDashboardRedirect;

    public WWWBucketHandler(String apiBasePath, boolean enableDashboardRedirect) {
        this.apiBasePath = apiBasePath;
        // For apiBasePath "/v1" this is "/v1/file/www", so a request for "/index.html" becomes
        // "/v1/file/www/index.html".
        this.targetPath = this.apiBasePath + "/file/www";
        this.enableDashboardRedirect = enableDashboardRedirect;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (target.startsWith(apiBasePath)) {
            // Don't handle API calls
        } else {
            // Modify path of the request
            HttpURI httpURI = baseRequest.getHttpURI();
            // Both the URI path held by the request and the target string passed on are prefixed,
            // so the wrapped handler sees the same rewritten path in each.
            httpURI.setPath(this.targetPath + httpURI.getPath());
            // Modify target of request
            String newTarget = this.targetPath + target;
            // Mark request as hosting request
            baseRequest.getHttpFields().add("Hosting-Request", "1");

            boolean hasDashboardRedirect = this.enableDashboardRedirect &&
                                           HttpMethod.GET.is(baseRequest.getMethod()) &&
                                           target.equals("/");
            if (hasDashboardRedirect) {
                // The probe runs as HEAD so that the wrapped handler's status shows whether the
                // root file exists.
                baseRequest.setMethod(HttpMethod.HEAD.asString());
            }

            super.handle(newTarget, baseRequest, request, response);

            if (hasDashboardRedirect) {
                // The method is restored to GET after the probe, whatever its outcome.
                baseRequest.setMethod(HttpMethod.GET.asString());
                // A root file exists. Drop the HEAD output and clear the handled flag so the chain
                // serves the file in a second pass.
                if (response.getStatus() != HttpServletResponse.SC_NOT_FOUND) {
                    response.resetBuffer();
                    baseRequest.setHandled(false);
                    super.handle(newTarget, baseRequest, request, response);
                } else {
                    // For a 404 from a client that does not accept HTML, the 404 from the HEAD
                    // probe stays as the response.
                    String accept = request.getHeader(HttpHeader.ACCEPT.asString());
                    if (accept != null && accept.contains("text/html")) {
                        response.reset();
                        response.setHeader(HttpHeader.LOCATION.asString(), "/dashboard/");
                        response.setStatus(HttpServletResponse.SC_SEE_OTHER);
                        response.getOutputStream().close();
                        baseRequest.setHandled(true);
                    }
                }
            }
        }
    }
}
