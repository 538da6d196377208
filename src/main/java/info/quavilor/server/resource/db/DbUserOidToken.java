/*
 * Lets an admin create a perpetual token for the user named by the "oid" argument (POST), or
 * invalidate that user's existing tokens (DELETE). Both handlers resolve the caller through the
 * inherited getUserInfo and reject non-admins before looking up the target. They then load the
 * target through getUser, which turns a missing user into NotFound. Deletion resets the user's
 * revoke marker through RegisterAndLoginService and persists the changed object with Stage.update.
 * When admins revoke their own tokens, a fresh authorization token is set after the update
 * completes, so they keep a working session.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.util.concurrent.CompletableFuture;

public class DbUserOidToken extends AclResource {

    private final UserAndRoles userAndRoles;
    private final Stage stage;
    private final RegisterAndLoginService registerAndLoginService;

    @Inject
    public DbUserOidToken(TokenService tokenService, UserAndRoles userAndRoles, Stage stage, RegisterAndLoginService registerAndLoginService) {
        super(tokenService);
        this.userAndRoles = userAndRoles;
        this.stage = stage;
        this.registerAndLoginService = registerAndLoginService;
    }

    public void doPost(Request request, Response response) throws RestException {
        UserInfo userInfo = getUserInfo(request, response);
        if (!userInfo.isAdmin()) {
            throw new PermissionDenied("Only admins are allowed to create API tokens");
        }
        OUser oUser = getUser(request.getArgument("oid"));
        // The token returned by the token service for the loaded user is written directly as the
        // response entity.
        response.sendEntity(getTokenService().generatePerpetualUserToken(oUser));
    }

    /**
     * Revokes all tokens by updating the user's `revokeAt` field
     */
    public CompletableFuture<Void> doDeleteAsync(Request request, Response response) throws RestException {
        UserInfo userInfo = getUserInfo(request, response);
        if (!userInfo.isAdmin()) {
            throw new PermissionDenied("Only admins are allowed to revoke tokens");
        }
        OUser oUser = getUser(request.getArgument("oid"));
        // The marker is changed on this in-memory user before Stage.update, which receives the
        // same object, so the new value is what gets written.
        registerAndLoginService.resetRevokeAt(oUser);
        // The 204 status is set before the asynchronous update starts, so it is already in place
        // when the completion callback may add a token.
        response.setStatus(204);
        return stage.update(request, response, oUser.getVersionedRef(), oUser, userInfo).thenApply(e -> {
            // generate new token if user is updating himself
            if (userInfo.getUserId().equals(oUser.getId())) {
                getTokenService().generateAndSetAuthorizationToken(oUser, false, response);
            }
            return null;
        });
    }

    /**
     * A null result from the USER bucket lookup becomes NotFound, so neither handler continues
     * without a user.
     */
    private OUser getUser(ObjectId oid) throws NotFound {
        OUser oUser = userAndRoles.getUser(ObjectRef.of(Bucket.USER, oid));
        if (oUser == null) {
            throw new NotFound("User not found");
        }
        return oUser;
    }

}
