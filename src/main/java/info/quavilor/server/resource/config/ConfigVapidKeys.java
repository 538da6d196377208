/*
 * Manages the VAPID key pair for Web Push, stored inside the runtime configuration. GET returns
 * the stored public key as raw bytes, or NotFound if none has been set. POST is admin only and
 * generates a fresh P-256 pair. It saves both halves base64-encoded through StateService and drops
 * existing WebPush device registrations when it replaced an earlier pair. It then returns the new
 * public key in base64.
 */
package info.quavilor.server.resource.config;

import com.google.common.io.BaseEncoding;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.DeviceInfo;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.Devices;
import info.quavilor.push.WebPushNotification;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.servlet.ServletOutputStream;

import nl.martijndwars.webpush.Utils;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public class ConfigVapidKeys extends AclResource {
    private final StateService stateService;
    protected final WebPushNotification webPushNotification;
    private final Devices devices;

    @Inject
    public ConfigVapidKeys(StateService stateService,
                           TokenService tokenService,
                           WebPushNotification webPushNotification, Devices devices) {
        super(tokenService);
        this.stateService = stateService;
        this.webPushNotification = webPushNotification;
        this.devices = devices;
    }

    /**
     * The configuration keeps the key base64-encoded. It is decoded here so the body is the binary
     * public key rather than text. This handler makes no user check.
     */
    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        RuntimeConfiguration configuration = stateService.getConfiguration();
        RuntimeConfiguration.VAPIDKeys vapidKeys = configuration.getVapidKeys();
        if (vapidKeys.getPublicKey() == null)
            throw new NotFound("Web Push is not yet configured.");

        ServletOutputStream out = response.getOutputStream();
        out.write(Utils.base64Decode(vapidKeys.getPublicKey()));
    }

    @Override
    public void doPost(Request request, Response response) throws RestException {
        // Decided before the keys are overwritten, because afterwards the old pair can no longer
        // be told apart from the new one.
        boolean deleteDevices = false;

        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        RuntimeConfiguration config = stateService.getConfiguration();
        RuntimeConfiguration.VAPIDKeys vapidKeys = config.getVapidKeys();
        // A pair counts as existing only when both halves are set; with just one half present, no
        // devices are removed.
        if (vapidKeys.getPublicKey() != null && vapidKeys.getPrivateKey() != null)
            deleteDevices = true;

        KeyPair keyPair = generateKeyPair();

        // The generated keys are saved as byte arrays, then base64-encoded once for both storage
        // and the reply.
        byte[] publicKey = Utils.savePublicKey((ECPublicKey) keyPair.getPublic());
        byte[] privateKey = Utils.savePrivateKey((ECPrivateKey) keyPair.getPrivate());

        String publicKeyBase64 = BaseEncoding.base64().encode(publicKey);
        String privateKeyBase64 = BaseEncoding.base64().encode(privateKey);

        vapidKeys.setPublicKey(publicKeyBase64);
        vapidKeys.setPrivateKey(privateKeyBase64);

        // The configuration is saved before devices are deleted, so if the save throws,
        // registrations stay in place.
        stateService.updateConfiguration(config);

        if (deleteDevices)
            devices.deleteDevices(DeviceInfo.DeviceType.WebPush);

        response.sendEntity(publicKeyBase64);
    }

    /**
     * Builds an EC key pair on the prime256v1 curve (NIST P-256) through the BouncyCastle
     * provider. A missing provider, algorithm or curve is treated as a server fault and wrapped in
     * RuntimeException.
     */
    private KeyPair generateKeyPair() {
        KeyPair keyPair;
        try {
            ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("prime256v1");

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", "BC");
            keyPairGenerator.initialize(parameterSpec);

            keyPair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        return keyPair;
    }
}
