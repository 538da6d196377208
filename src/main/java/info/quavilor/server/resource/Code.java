/*
 * An admin-only endpoint that lists every method resource known to the state service as a resource
 * set.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.ResourceSet;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class Code extends AclResource {

    private final StateService stateService;

    @Inject
    public Code(TokenService tokenService, StateService stateService) {
        super(tokenService);
        this.stateService = stateService;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {

        // Credential errors from getUserInfo propagate; an authenticated non-admin gets
        // PermissionDenied.
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        response.sendEntity(new ResourceSet(stateService.getAllMethodResources()));
    }

}
