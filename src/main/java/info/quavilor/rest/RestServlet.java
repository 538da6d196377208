/*
 * Dispatches each HTTP request by method to a resource hook and turns the outcome into a response.
 * Unchecked failures pass through doCatch to become RestExceptions. A pending future puts the
 * servlet request into async mode with no timeout. A completion callback then writes any error and
 * ends the async context.
 */
package info.quavilor.rest;

import com.google.gson.JsonParseException;

import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of all REST resources. One instance serves all requests of its routes.
 * {@link #service} dispatches to {@code doXAsync}, which by default calls the synchronous
 * {@code doX}. A returned future that is not yet done turns the request asynchronous until the
 * future completes; a null future means the work is finished.
 */
public abstract class RestServlet {

    public void service(Request request, Response response) throws RestException, IOException {
        CompletableFuture<Void> future;
        try {
            // Method names match exactly and case-sensitively, so OPTIONS, PATCH or any other
            // method gets the 405 exception without reaching a hook.
            switch (request.getMethod()) {
                case "GET":
                    future = doGetAsync(request, response);
                    break;
                case "POST":
                    future = doPostAsync(request, response);
                    break;
                case "PUT":
                    future = doPutAsync(request, response);
                    break;
                case "DELETE":
                    future = doDeleteAsync(request, response);
                    break;
                case "HEAD":
                    future = doHeadAsync(request, response);
                    break;
                default:
                    throw methodNotAllowed(request);
            }
        } catch (RuntimeException e) {
            // The base doCatch always throws, so the next line runs only if an override returns
            // normally, and then the exception is wrapped as it is.
            doCatch(request, e);
            throw RestException.of(e);
        }

        if (future == null) {
            return;
        }
        AsyncContext context = null;
        // A future that is already done needs no async mode, because whenComplete then runs its
        // callback at once on this thread before service returns.
        if (!future.isDone()) {
            // Reuses the context if async mode was started earlier for this request.
            context = request.isAsyncStarted() ? request.getAsyncContext() : request.startAsync();
            // A timeout of zero disables the container's async timeout, so only the future's
            // completion ends the request.
            context.setTimeout(0);
        }
        AsyncContext asyncContext = context;
        // A successful future writes nothing here, so any response body must come from the hook
        // itself.
        future.whenComplete((result, error) -> {
            try {
                if (error != null) {
                    response.sendError(toRestException(request, error));
                }
            } finally {
                if (asyncContext != null) {
                    asyncContext.complete();
                }
            }
        });
    }

    private RestException toRestException(Request request, Throwable error) {
        // Futures built with supplyAsync or thenApply chains wrap failures in CompletionException.
        // Unwrapping lets doCatch see, for example, an IllegalArgumentException and answer 400
        // instead of 500.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof RuntimeException) {
            try {
                // doCatch reports its mapping by throwing, so the thrown RestException is the
                // result. If an override returns instead, the cause is wrapped by
                // RestException.of.
                doCatch(request, (RuntimeException) cause);
            } catch (RestException e) {
                return e;
            }
        }
        return RestException.of(cause);
    }

    /**
     * Maps a runtime exception of a resource to a RestException: malformed input gives 400,
     * anything else 500.
     */
    public void doCatch(Request request, RuntimeException e) throws RestException {
        // For example, Integer.parseInt on a bad query value throws NumberFormatException, a
        // subclass of IllegalArgumentException, and yields 400 with its message.
        if (e instanceof IllegalArgumentException || e instanceof UnsupportedOperationException
                || e instanceof JsonParseException) {
            throw new BadRequest(e.getMessage(), e);
        }
        throw RestException.of(e);
    }

    /**
     * Each async hook runs its synchronous handler and returns null, so by default every request
     * completes synchronously.
     */
    public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
        doGet(request, response);
        return null;
    }

    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        doPost(request, response);
        return null;
    }

    public CompletableFuture<Void> doPutAsync(Request request, Response response) throws RestException, IOException {
        doPut(request, response);
        return null;
    }

    public CompletableFuture<Void> doDeleteAsync(Request request, Response response) throws RestException, IOException {
        doDelete(request, response);
        return null;
    }

    public CompletableFuture<Void> doHeadAsync(Request request, Response response) throws RestException, IOException {
        doHead(request, response);
        return null;
    }

    /**
     * The synchronous handlers default to 405, so a subclass answers only the methods it
     * overrides.
     */
    public void doGet(Request request, Response response) throws RestException, IOException {
        throw methodNotAllowed(request);
    }

    public void doPost(Request request, Response response) throws RestException, IOException {
        throw methodNotAllowed(request);
    }

    public void doPut(Request request, Response response) throws RestException, IOException {
        throw methodNotAllowed(request);
    }

    public void doDelete(Request request, Response response) throws RestException, IOException {
        throw methodNotAllowed(request);
    }

    /**
     * Runs GET; the body is dropped by the server for HEAD requests.
     */
    public void doHead(Request request, Response response) throws RestException, IOException {
        // HEAD therefore gets 405 exactly when doGet is not overridden.
        doGet(request, response);
    }

    private static RestException methodNotAllowed(Request request) {
        return new RestException(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                "The method " + request.getMethod() + " is not allowed on this resource.");
    }
}
