/*
 * Registers a new user from the request body on behalf of whoever is calling, and shapes the reply
 * once the asynchronous registration finishes. A login token is attached only when the body asked
 * for login and the new account is active. Inactive accounts are awaiting verification, and for
 * them a non-admin caller gets an empty 204 while an admin gets the user back.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbUserRegister extends AclResource {

    private final RegisterAndLoginService service;

    @Inject
    public DbUserRegister(RegisterAndLoginService service, TokenService tokenService) {
        super(tokenService);
        this.service = service;
    }

    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        UserRegister userRegister = request.readEntity();
        // The body is read before the caller is resolved, so a malformed body fails first.
        UserInfo requestUser = getUserInfo(request, response);
        // If the registration future completes exceptionally, thenAccept skips the callback, so no
        // token, status or entity is set here.
        return service.registerUser(request, response, userRegister, requestUser)
            .thenAccept(u -> {
                // set token if requested and the user is not pending verification
                if (userRegister.withLogin() && !u.isInactive()) {
                    // The global flag comes from the login view of the same registration body.
                    getTokenService().generateAndSetAuthorizationToken(u, userRegister.toUserLogin().isGlobal(), response);
                }
                // return no content if the new user is pending verification and
                // the requester is not an admin; admins receive the user
                if (u.isInactive() && !requestUser.isAdmin()) {
                    response.setStatus(204);
                } else {
                    response.sendEntity(u);
                }
            });
    }
}
