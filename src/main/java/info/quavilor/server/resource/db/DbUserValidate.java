/*
 * Checks the token the caller presents and, if it holds, writes the authorization token back and
 * returns the caller's user object. Resource tokens are checked against the request URI, and all
 * others with verifyShortLife. A failed check clears the cookie before the error is rethrown.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.BaseResource;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

/**
 * This class is used to validate a token.
 */
public class DbUserValidate extends BaseResource {

    private final TokenService tokenService;
    private final UserAndRoles userAndRoles;

    @Inject
    public DbUserValidate(UserAndRoles userAndRoles, TokenService tokenService) {
        this.tokenService = tokenService;
        this.userAndRoles = userAndRoles;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {
        SignedUserInfo signedInfo = tokenService.getSignedUserInfo(request, response);

        // A request with no token gets a 400 rather than an authentication error.
        if(signedInfo == null){
            throw new BadRequest("Token has not been set.");
        }
        try {
            if (signedInfo.isResource()) {
                tokenService.verifyResourceToken(request.getRequestURI(), signedInfo);
            } else {
                tokenService.verifyShortLife(signedInfo);
            }
        } catch (BadCredentials e) {
            tokenService.removeCookie(response);
            throw e;
        }

        // Reached only after verification passed; the same signed info is written back to the
        // response.
        tokenService.setAuthorizationToken(response, signedInfo);

        // The user is loaded by the id carried inside the signed token, not by any request
        // argument.
        OObject userObj = userAndRoles.getUser(ObjectRef.of(Bucket.USER, signedInfo.getUserId()));
        response.sendEntity(userObj);
    }
}
