/*
 * Starts a password reset for a username taken from a JSON body. The returned future and the
 * response are left entirely to RegisterAndLoginService. Only the username field is checked here.
 */
package info.quavilor.server.resource.db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbUserResetPassword extends AclResource {

    private final Stage stage;
    private final RegisterAndLoginService service;

    @Inject
    public DbUserResetPassword(TokenService tokenService, Stage stage, RegisterAndLoginService service) {
        super(tokenService);
        this.service = service;
        this.stage = stage;
    }

    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        JsonObject resetDto = request.readEntity();
        JsonElement usernameJson = resetDto.get("username");
        // A missing key, an object or an array is rejected, and so is a JSON null, which Gson
        // gives as JsonNull rather than a primitive. Any other primitive passes, so a number such
        // as 42 becomes the username "42" through getAsString.
        if (usernameJson == null || !usernameJson.isJsonPrimitive()) {
            throw new BadRequest("Illegal username");
        }
        String username = usernameJson.getAsString();
        // The service's own future is returned unchanged, so the request completes when the reset
        // does.
        return service.resetPassword(username, request, response);
    }
}
