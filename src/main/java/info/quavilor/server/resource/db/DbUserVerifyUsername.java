/*
 * Confirms a pending username change from the "token" argument. The token is parsed and validated,
 * and the user it points to is loaded. If verifyUserWithToken accepts the pair and the account is
 * active, the temporary username replaces the current one, the user is saved as root, and the
 * client is redirected to the success page. Otherwise the failure redirect is sent and null is
 * returned instead of a future.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.VerificationToken;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class DbUserVerifyUsername extends AclResource {

    private final RegisterAndLoginService service;
    private final Stage stage;

    @Inject
    public DbUserVerifyUsername(RegisterAndLoginService service, TokenService tokenService, Stage stage) {
        super(tokenService);
        this.service = service;
        this.stage = stage;
    }

    public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
        String tokenString = request.getArgument("token");
        // Exceptions from parsing or from the user lookup are not caught here, so they reach the
        // caller as errors instead of producing the failure redirect.
        VerificationToken token = service.parseAndValidateToken(tokenString);

        OUser user = service.getUserByToken(token);
        if (service.verifyUserWithToken(user, token) && !user.isInactive()) {
            user.setUsername(user.getTempUsername());
            // Clearing the temporary name to the empty string means the saved user has no pending
            // name left.
            user.setTempUsername("");
            // Only this branch returns a future: the redirect waits for the update to complete,
            // and an IOException from it is wrapped so it fails that future.
            return stage.update(request, response, user.getVersionedRef(), user, UserInfo.ROOT).thenApply(u -> {
                try {
                    response.sendRedirect(302, service.getUsernameVerificationRedirectUrl());
                    return null;
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }
        // Reached when the token check fails or the user is inactive; the response is complete, so
        // null is returned.
        response.sendRedirect(302, service.getFailedUsernameVerificationRedirectUrl());
        return null;
    }
}
