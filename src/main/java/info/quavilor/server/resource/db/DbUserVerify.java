/*
 * Completes account verification from the "token" argument. RegisterAndLoginService checks the
 * token and returns the user, and Stage.update saves that user as root. The completion callback
 * then sets a global authorization token and redirects.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.UserInfo;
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

public class DbUserVerify extends AclResource {

    private final RegisterAndLoginService service;
    private final Stage stage;

    @Inject
    public DbUserVerify(RegisterAndLoginService service, TokenService tokenService, Stage stage) {
        super(tokenService);
        this.service = service;
        this.stage = stage;
    }
    /**
     * Verifies the user with the given token, sets an authorization token and redirects
     * to the verification page. Redirects to the failure page if the verification fails.
     */
    public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
        String token = request.getArgument("token");
        OUser user;

        try {
             // Only a RestException is turned into the failure redirect. Null is returned in that
             // case because the response is already finished and there is no future to chain.
             user = service.verifyUser(token);
        }
        catch (RestException e) {
            response.sendRedirect(302, service.getFailedVerificationRedirectUrl());
            return null;
        }

        // UserInfo.ROOT is passed, so the update does not depend on who sent the request, which
        // carries only the token. The callback casts the result back to OUser for token
        // generation.
        return stage.update( request, response, user.getRef(), user, UserInfo.ROOT).thenApply(u -> {
            getTokenService().generateAndSetAuthorizationToken((OUser)u, true, response);
            try {
                response.sendRedirect(302, service.getVerificationRedirectUrl());
                return null;
            } catch (IOException e) {
                // The checked IOException from sendRedirect cannot leave the lambda directly, so
                // it is wrapped in CompletionException and fails the returned future.
                throw new CompletionException(e);
            }
        });
    }
}
