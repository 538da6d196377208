/*
 * Admin-only endpoint that reads the request body as a string, passes it unchanged to the FCM push
 * sender as its API key and replies 204 with no body.
 */
package info.quavilor.server.resource.config;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.pluggable.Devices;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.services.pushnotification.PushNotificationFCM;

import java.io.IOException;

public class ConfigGCMKey extends AclResource {

    private final PushNotificationFCM fcm;
    private final Devices devices;

    @Inject
    public ConfigGCMKey(TokenService tokenService, PushNotificationFCM fcm, Devices devices) {
        super(tokenService);
        this.fcm = fcm;
        this.devices = devices;
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        // No format check is done here; the body text reaches configure exactly as sent.
        String apiKey = request.readEntity();
        fcm.configure(apiKey);

        response.setStatus(204);
    }
}
