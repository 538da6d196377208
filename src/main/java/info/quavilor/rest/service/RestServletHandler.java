/*
 * Calls the servlet of the route that RestRouter attached to the wrapped request and turns any
 * RestException, IOException or RuntimeException the servlet throws into an error response.
 */
package info.quavilor.rest.service;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.RestServlet;
import info.quavilor.rest.error.RestException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Runs the servlet of the route the {@link RestRouter} chose and answers escaped errors.
 */
public class RestServletHandler extends AbstractHandler {

    @Override
    public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) {
        // Only requests wrapped by RestRouter carry a route; any other request is left unhandled.
        if (!(request instanceof Request) || !(response instanceof Response)) {
            return;
        }
        Request restRequest = (Request) request;
        Response restResponse = (Response) response;
        baseRequest.setHandled(true);

        RestServlet servlet = restRequest.getRoute().getServlet();
        try {
            servlet.service(restRequest, restResponse);
        } catch (RestException e) {
            restResponse.sendError(e);
        } catch (IOException e) {
            restResponse.sendError(RestException.of(e));
        } catch (RuntimeException e) {
            // doCatch may map the exception by throwing its own RestException; if it returns,
            // RestException.of builds one, and either is sent.
            try {
                servlet.doCatch(restRequest, e);
                throw RestException.of(e);
            } catch (RestException mapped) {
                restResponse.sendError(mapped);
            }
        }
    }
}
