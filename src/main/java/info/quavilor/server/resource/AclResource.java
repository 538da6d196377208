/*
 * Adds optional admin detection in front of the base resource handling. Before the request is
 * dispatched, a valid signed admin identity turns off the remove_readonly argument. Missing or bad
 * credentials are ignored, and the request continues with default handling. Subclasses call
 * getUserInfo when an endpoint requires authentication.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class AclResource extends BaseResource {

    private final TokenService tokenService;

    protected AclResource(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    protected TokenService getTokenService() {
        return tokenService;
    }

    /**
     * Unlike the lookup in service, this renews the token and propagates credential failures to
     * the caller.
     */
    protected UserInfo getUserInfo(Request request, Response response) throws BadRequest, BadCredentials, Unauthorized {
        return getTokenService().getAndRenewUserInfo(request, response);
    }

    @Override
    public void service(Request request, Response response) throws RestException, IOException {
        try {
            UserInfo userInfo = getTokenService().getSignedUserInfo(request, response);
            if (userInfo != null && userInfo.isAdmin()) {
                // Must be set before super.service, because the base class only fills in
                // remove_readonly when it is absent; this keeps the admin value false.
                request.setArgument("remove_readonly", false);
            }
        } catch (BadCredentials | BadRequest | Unauthorized e) {
            // unauthorized client
        }
        super.service(request, response);
    }

}
