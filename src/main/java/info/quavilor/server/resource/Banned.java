/*
 * Exposes rate-limit ban state over REST and lets administrators reset it. GET either reports the
 * caller's own state as headers or checks a given ip argument, throwing TooManyRequests if limited
 * and returning an empty 204 otherwise. DELETE requires admin rights, clears counters in the
 * RateLimitingService, then invalidates the matching cached ban entries through the
 * InvalidationService.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.TooManyRequests;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.InvalidationService;
import info.quavilor.server.services.RateLimitingService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

/**
 * Queries and lifts rate-limit bans by IP.
 */
public class Banned extends AclResource {

    public static final String BANNED_KEY = "_banned";
    private RateLimitingService rateLimitingService;
    private InvalidationService invalidationService;

    @Inject
    public Banned(RateLimitingService rateLimitingService, TokenService tokenService, InvalidationService invalidationService) {
        super(tokenService);
        this.invalidationService = invalidationService;
        this.rateLimitingService = rateLimitingService;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {

        String ip = request.getArgument("ip");

        if (ip == null) {
            // Without an ip argument, the caller's own ban state is reported in headers.
            rateLimitingService.setBanningHeaders(response, rateLimitingService.getIP(request));
        } else {
            // A limited address surfaces as an exception, not a body, and an unlimited one gets an
            // empty 204.
            boolean limited = rateLimitingService.isLimited(ip);
            if (limited) {
                throw new TooManyRequests();
            } else {
                response.setStatus(204);
            }
        }

    }

    /**
     * Admin only. Clears the counters and invalidates the cached ban responses.
     */
    public void doDelete(Request request, Response response) throws RestException, IOException {

        // The admin check runs before the ip argument is read, so non-admins can clear nothing.
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        String ip = request.getArgument("ip");

        if (ip == null) {
            // Counters are cleared before invalidation, so any ban response rebuilt afterwards
            // sees the reset state.
            rateLimitingService.clear();
            invalidationService.invalidateKey(BANNED_KEY);
        } else {
            rateLimitingService.clear(ip);
            // Invalidates only the per-IP key, in the form "_banned/<ip>".
            invalidationService.invalidateKey(BANNED_KEY + "/" + ip);
        }

        response.setStatus(204);

    }

}
