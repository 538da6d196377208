/*
 * Turns an uploaded PKCS#12 bundle from the request body into PEM text for the APNs push sender.
 * After the admin check, the body is loaded as a key store through the BouncyCastle provider and
 * getAlias picks the first key entry. That entry's private key and certificate are each written
 * out as PEM. Client-side problems (an unreadable file, no key entry, a protected key) become
 * BadRequest, while KeyStoreException and a missing provider surface as RuntimeException. On
 * success the sender is reconfigured and the reply is 204 with no body.
 */
package info.quavilor.server.resource.config;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.pluggable.Devices;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.services.pushnotification.PushNotificationAPNS;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

public class ConfigAPNSCert extends AclResource {

    private final PushNotificationAPNS apns;
    private final Devices devices;

    @Inject
    public ConfigAPNSCert(TokenService tokenService, PushNotificationAPNS apns, Devices devices) {
        super(tokenService);
        this.apns = apns;
        this.devices = devices;
    }

    /**
     * Walks the aliases in store order and returns the first one that names a key entry, skipping
     * certificate-only entries. If there is none it throws CertificateException, which doPost
     * reports as BadRequest.
     */
    private String getAlias(KeyStore p12) throws CertificateException {
        Enumeration aliases;
        try {
            aliases = p12.aliases();
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement().toString();
            try {
                if (!p12.isKeyEntry(alias))
                    continue;
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            }

            return alias;
        }

        throw new CertificateException();
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        KeyStore p12;
        try {
            p12 = KeyStore.getInstance("pkcs12", "BC");
        } catch (KeyStoreException | NoSuchProviderException e) {
            throw new RuntimeException(e);
        }

        // The IOException branch is how an unreadable or password-protected file shows up, so it
        // gets its own message, separate from algorithm and certificate failures.
        try {
            p12.load(request.getInputStream(), "".toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException e) {
            throw new BadRequest("Invalid certificate.");
        } catch (IOException e) {
            throw new BadRequest("Invalid or password protected certificate.");
        }


        String alias;
        try {
            alias = getAlias(p12);
        } catch (CertificateException e) {
            throw new BadRequest("Invalid aliases in certificate");
        }

        Key key;
        try {
            // An UnrecoverableKeyException means the key needs a different password than the
            // store, which is rejected as a BadRequest rather than treated as a server fault.
            key = p12.getKey(alias, "".toCharArray());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new BadRequest("Invalid private key.");
        } catch (UnrecoverableKeyException e) {
            throw new BadRequest("Password protection of private key is not allowed");
        }


        // PemWriter buffers its output, so it is closed before the StringWriter is read; that
        // close is what makes the full PEM block appear in toString.
        StringWriter keyWriter = new StringWriter();
        PemWriter pemKey = new PemWriter(keyWriter);
        pemKey.writeObject(new JcaMiscPEMGenerator(key));
        pemKey.close();
        keyWriter.close();

        // Line endings are normalized to LF, so a line ending in \r\n ends in \n whatever
        // separator the writer emitted.
        String privateKey = keyWriter.toString().replaceAll("\r\n", "\n");

        StringWriter certWriter = new StringWriter();
        PemWriter pemCert = new PemWriter(certWriter);
        try {
            pemCert.writeObject(new JcaMiscPEMGenerator(p12.getCertificate(alias)));
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }

        pemCert.close();
        certWriter.close();

        String cert = certWriter.toString().replaceAll("\r\n", "\n");


        boolean isDev;
        try {
            // Development versus production is derived from the alias name, compared in lower
            // case. An alias such as "My Development Push" contains "development" and gives true,
            // while "Production Push" gives false.
            isDev = p12.getCertificateAlias(p12.getCertificate(alias)).toLowerCase().contains("development");
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }

        // Only these three derived values are handed to the sender; the key store itself is not
        // passed on.
        apns.configure(cert, privateKey, isDev);

        response.setStatus(204);
    }
}
