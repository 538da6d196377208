/*
 * Admin-only REST resource for reading and replacing the runtime configuration held by
 * StateService. Both handlers check the caller's admin flag first, so a non-admin fails with
 * PermissionDenied before any body is read. PUT accepts a new configuration only when its revision
 * equals the request's match version and it passes verify. It then answers with whatever
 * updateConfiguration returns.
 */
package info.quavilor.server.resource.config;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.Conflict;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.CorsService;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class Config extends AclResource {
    private final StateService stateService;
    /**
     * Static server configuration, consulted here only to see whether mail is enabled.
     */
    private final QuavilorConfiguration quavilorConfiguration;

    @Inject
    public Config(StateService stateService, TokenService tokenService, QuavilorConfiguration quavilorConfiguration) {
        super(tokenService);
        this.stateService = stateService;
        this.quavilorConfiguration = quavilorConfiguration;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        response.sendEntity(stateService.getConfiguration());
    }

    @Override
    public void doPut(Request request, Response response) throws RestException, IOException {
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        RuntimeConfiguration configuration = request.readEntity();

        // Optimistic concurrency guard: for example, a body carrying revision 5 sent with match
        // version 4 is rejected with BadRequest before anything is validated or stored.
        if (!getMatchVersion(request).equals(configuration.getRevision()))
            throw new BadRequest("Configuration revision is not equal to matching revision.");

        verify(configuration);

        response.sendEntity(stateService.updateConfiguration(configuration));
    }

    /**
     * Rejects settings that cannot work. Verification requires mail to be enabled, otherwise it is
     * a Conflict. Every whitelisted domain must also be accepted by CorsService.parseURL, whose
     * IllegalArgumentException becomes a BadRequest with the same message. The first bad domain
     * stops the check, and an empty list passes.
     */
    private void verify(RuntimeConfiguration runtimeConfiguration) throws Conflict, BadRequest {
        if (runtimeConfiguration.getVerification().isEnabled() && !quavilorConfiguration.mail().enabled())
            throw new Conflict("Enable mail to use verification.");

        for (String url : runtimeConfiguration.getWhitelistedDomains()) {
            try {
                CorsService.parseURL(url);
            } catch (IllegalArgumentException e) {
                throw new BadRequest(e.getMessage(), e);
            }
        }
    }
}
