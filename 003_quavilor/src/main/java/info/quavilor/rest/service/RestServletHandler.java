package info.quavilor.rest.service;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.RestServlet;
import info.quavilor.rest.error.RestException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the servlet of the route the {@link RestRouter} chose and answers escaped errors.
 */
public class RestServletHandler extends AbstractHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RestServletHandler.class);

    @Override
    public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) {
        if (!(request instanceof Request) || !(response instanceof Response)) {
            return;
        }
        Request restRequest = (Request) request;
        Response restResponse = (Response) response;
        baseRequest.setHandled(true);

        RestServlet servlet = null;
        try {
            servlet = restRequest.getRoute().getServlet();
            servlet.service(restRequest, restResponse);
        } catch (RestException e) {
            restResponse.sendError(e);
        } catch (IOException e) {
            LOG.debug("I/O failure in {}", restRequest.getRoute().getMethod(), e);
            restResponse.sendError(RestException.of(e));
        } catch (RuntimeException e) {
            RestException error = RestException.of(e);
            if (servlet != null) {
                try {
                    servlet.doCatch(restRequest, e);
                } catch (RestException mapped) {
                    error = mapped;
                }
            }
            restResponse.sendError(error);
        }
    }
}
