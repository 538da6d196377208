/*
 * Checks push delivery end to end against a server started with sns enabled and a local Web Push
 * endpoint. It covers VAPID key creation and its access rules, device registration through a
 * cookie, and a Web Push message that the test decrypts and whose signature it verifies with the
 * published public key. A second test sets an FCM key and an APNs PKCS#12 certificate, registers
 * an Android and an iOS device, and inspects what the SNS module instance recorded. The last test
 * sends the iOS registration to the shared server, which must refuse it. The decrypt, info and
 * hkdf helpers redo the receiving browser's side of the aesgcm content encoding.
 */
package info.quavilor.push;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.BaseEncoding;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;
import info.quavilor.server.services.pushnotification.PushNotificationFCM;
import info.quavilor.sns.SNS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.martijndwars.webpush.Utils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jose4j.jws.JsonWebSignature;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebPushEndpoint;

/**
 * VAPID keys, device registration and push messages through Web Push (received by the
 * Web Push stand-in and decrypted here with the subscription's keys) and through the sns binding
 * stand-in for Android and iOS.
 */
public class PushTest {
    /**
     * URL-safe Base64 without padding, the form in which the subscription keys are sent.
     */
    private static final BaseEncoding B64URL = BaseEncoding.base64Url().omitPadding();
    private static TestServer server;
    private static WebPushEndpoint endpoint;
    /**
     * Authorization value for the root user, obtained once at startup and sent wherever a request
     * needs admin rights.
     */
    private static String root;

    @BeforeAll
    static void start() throws Exception {
        // A dedicated server with sns enabled, because the Android and iOS test reads the module
        // instance from it.
        server = TestServer.start("{\"sns\":{\"enabled\":true}}");
        // Its url() is used as the subscription endpoint, so pushes sent by the server land in
        // received().
        endpoint = new WebPushEndpoint(0);
        root = server.loginRoot();
    }

    @AfterAll
    static void stop() {
        endpoint.stop();
    }

    @Test
    void webPushIsEncryptedForTheSubscriptionAndSignedWithTheVapidKey() throws Exception {
        // Before any keys exist the public key is not found, and creating keys without root
        // authorization is refused.
        assertEquals(404, server.send("GET", "/config/vapidKeys", null).statusCode());
        assertEquals(466, server.send("POST", "/config/vapidKeys", null).statusCode());
        // The response body is the new public key in standard Base64; the unauthenticated GET
        // below must return the same key as raw bytes.
        HttpResponse<String> created = server.send("POST", "/config/vapidKeys", null, "Authorization", root);
        assertEquals(200, created.statusCode(), created.body());
        String publicKey = created.body();
        // Fetched with a plain client and a byte array handler, because server.send reads bodies
        // as strings, which could alter bytes that are not valid text.
        byte[] vapidKey = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.base + "/config/vapidKeys")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        assertArrayEquals(BaseEncoding.base64().decode(publicKey), vapidKey);

        // The browser's side of the subscription: its key pair and authentication secret.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "BC");
        // prime256v1 is the P-256 curve on which the p256dh key is defined; the 16 random bytes
        // become the subscription's auth secret.
        generator.initialize(ECNamedCurveTable.getParameterSpec("prime256v1"));
        KeyPair user = generator.generateKeyPair();
        byte[] auth = new byte[16];
        new SecureRandom().nextBytes(auth);
        // Both keys go in as unpadded URL-safe Base64, the public key as the encoded point from
        // savePublicKey. The endpoint path /send/a1 is checked again on the received push.
        String subscription = "{\"endpoint\":\"" + endpoint.url() + "/send/a1\",\"keys\":{\"p256dh\":\""
                + B64URL.encode(Utils.savePublicKey((ECPublicKey) user.getPublic())) + "\",\"auth\":\"" + B64URL.encode(auth) + "\"}}";
        HttpResponse<String> registered = server.send("POST", "/db/Device/register",
                "{\"deviceType\":\"WebPush\",\"subscription\":" + subscription + ",\"device\":{}}");
        assertEquals(200, registered.statusCode(), registered.body());
        // Without keys the subscription is refused, and since this second device is never
        // registered, only one push reaches the endpoint below.
        assertEquals(400, server.send("POST", "/db/Device/register", "{\"deviceType\":\"WebPush\",\"subscription\":{\"endpoint\":\""
                + endpoint.url() + "/send/a2\"},\"device\":{}}").statusCode());
        // Registration sets a cookie whose value is the device id. Only the name=value part before
        // the first semicolon is kept and sent back.
        String cookie = registered.headers().firstValue("Set-Cookie").get().split(";")[0];
        String device = cookie.substring(cookie.indexOf('=') + 1);
        HttpResponse<String> read = server.send("GET", "/db/Device/registered", null, "Cookie", cookie);
        assertEquals(200, read.statusCode(), read.body());
        assertEquals("WebPush", JsonParser.parseString(read.body()).getAsJsonObject().get("deviceOs").getAsString());

        String message = "{\"devices\":[\"" + device + "\"],\"subject\":\"Order\",\"message\":\"Shipped\"}";
        // Pushing needs root authorization; a successful push answers 204 with no body.
        assertEquals(466, server.send("POST", "/db/Device/push", message).statusCode());
        HttpResponse<String> pushed = server.send("POST", "/db/Device/push", message, "Authorization", root);
        assertEquals(204, pushed.statusCode(), pushed.body());

        // The endpoint is checked right after the 204 with no waiting, so delivery must be
        // complete by the time the push call returns.
        assertEquals(1, endpoint.received().size());
        WebPushEndpoint.Push push = endpoint.received().get(0);
        assertEquals("/send/a1", push.path());
        // The payload carries the subject as title and the message as body.
        JsonObject payload = JsonParser.parseString(new String(decrypt(push, user, auth), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Order", payload.get("title").getAsString());
        assertEquals("Shipped", payload.get("body").getAsString());
        // The crypto-key header carries the VAPID public key as p256ecdsa, which must equal the
        // raw key fetched above.
        assertArrayEquals(vapidKey, Utils.base64Decode(param(push.headers().get("crypto-key"), "p256ecdsa")));
        JsonWebSignature jwt = new JsonWebSignature();
        // The Authorization header holds a JWT after the WebPush scheme word. Verifying it with
        // the public key from key creation shows it was signed with the matching private key.
        jwt.setCompactSerialization(push.headers().get("authorization").substring("WebPush ".length()));
        jwt.setKey(Utils.loadPublicKey(publicKey));
        assertTrue(jwt.verifySignature());

        // New keys invalidate every Web Push subscription.
        assertEquals(200, server.send("POST", "/config/vapidKeys", null, "Authorization", root).statusCode());
        assertEquals(404, server.send("GET", "/db/Device/registered", null, "Cookie", cookie).statusCode());
    }

    @Test
    void androidAndIosPushGoThroughTheConfiguredPlatforms() throws Exception {
        // The module registered for PushNotificationFCM is cast to SNS, so the test can read the
        // key, certificate and pushes it holds.
        SNS sns = (SNS) server.server.getModule().moduleInstance(PushNotificationFCM.class);
        String android = "{\"deviceType\":\"Android\",\"subscription\":{\"token\":\"fcm-1\"}}";
        // Before a GCM key is set, an Android registration is refused.
        assertEquals(400, server.send("POST", "/db/Device/register", android).statusCode());
        // The key is sent as a JSON string and must reach the module without its quotes.
        assertEquals(204, server.send("POST", "/config/GCMKey", "\"fcm-key\"", "Authorization", root).statusCode());
        assertEquals("fcm-key", sns.fcmKey());
        HttpResponse<String> androidDevice = server.send("POST", "/db/Device/register", android);
        // This registration answers 204 and still sets the device cookie that deviceOf reads
        // later.
        assertEquals(204, androidDevice.statusCode(), androidDevice.body());

        // A self-signed 2048-bit RSA certificate, valid for one day (86400000 ms), whose subject
        // and issuer are the Apple development push services name.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Apple Development IOS Push Services");
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        // A PKCS#12 store from the BC provider; load(null, null) makes it empty before the key
        // entry is added with an empty password.
        KeyStore p12 = KeyStore.getInstance("pkcs12", "BC");
        p12.load(null, null);
        p12.setKeyEntry("apple development ios push services", key.getPrivate(), "".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        p12.store(body, "".toCharArray());
        // Sent with a plain client because the body is binary, with the pkcs12 content type.
        HttpResponse<String> set = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base + "/config/APNSCert"))
                .header("Authorization", root).header("Content-Type", "application/x-pkcs12")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(204, set.statusCode(), set.body());
        // The module keeps the certificate as ASCII text, and parsing that text back must give the
        // same certificate. The private key is kept as text holding a PRIVATE KEY marker.
        assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(sns.apnsCertificate().getBytes(StandardCharsets.US_ASCII))));
        assertTrue(sns.apnsPrivateKey().contains("PRIVATE KEY"));
        assertTrue(sns.apnsSandbox());
        HttpResponse<String> iosDevice = server.send("POST", "/db/Device/register",
                "{\"deviceType\":\"IOS\",\"subscription\":{\"token\":\"apns-1\"}}");
        assertEquals(204, iosDevice.statusCode(), iosDevice.body());

        // Both device ids come from the registration cookies, so one push call reaches both
        // platforms.
        String devices = "\"" + deviceOf(androidDevice) + "\",\"" + deviceOf(iosDevice) + "\"";
        assertEquals(204, server.send("POST", "/db/Device/push", "{\"devices\":[" + devices
                + "],\"subject\":\"Order\",\"message\":\"Shipped\",\"badge\":3}", "Authorization", root).statusCode());
        // Exactly one push per device. Android carries the subject as the notification title; iOS
        // carries the message as the aps alert, along with the badge count.
        assertEquals(2, sns.pushes().size());
        for (SNS.Push push : sns.pushes()) {
            if (push.platform().name().equals("Android")) {
                assertEquals("fcm-1", push.token());
                assertEquals("Order", push.message().getAsJsonObject("notification").get("title").getAsString());
            } else {
                assertEquals("apns-1", push.token());
                assertEquals("Shipped", push.message().getAsJsonObject("aps").get("alert").getAsString());
                assertEquals(3, push.message().getAsJsonObject("aps").get("badge").getAsInt());
            }
        }
    }

    @Test
    void deviceTypeWithoutCarrierIsRefused() throws Exception {
        // Uses the shared server rather than the one started above, and the same iOS registration
        // is refused there with 476.
        HttpResponse<String> response = TestServer.shared().send("POST", "/db/Device/register",
                "{\"deviceType\":\"IOS\",\"subscription\":{\"token\":\"apns-1\"}}");
        assertEquals(476, response.statusCode(), response.body());
    }

    /**
     * Takes the device id from Set-Cookie the same way as the Web Push test: the value after the
     * first equals sign in the first cookie segment.
     */
    private static String deviceOf(HttpResponse<String> registered) {
        String cookie = registered.headers().firstValue("Set-Cookie").get().split(";")[0];
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    /**
     * Finds name=value at the start of the header or after a semicolon with optional spaces, and
     * returns the value up to the next semicolon. For example, "dh=abc;p256ecdsa=xyz" with name
     * p256ecdsa gives xyz. A missing parameter fails the test, with the header as message.
     */
    private static String param(String header, String name) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=([^;]*)").matcher(header);
        assertTrue(matcher.find(), header);
        return matcher.group(1);
    }

    /**
     * Decrypts an "aesgcm" Web Push message (one record) as the browser does, with the
     * subscription's private key and authentication secret.
     */
    private static byte[] decrypt(WebPushEndpoint.Push push, KeyPair user, byte[] auth) throws Exception {
        assertEquals("aesgcm", push.headers().get("content-encoding"));
        // The salt comes from the encryption header and the sender's public key from the dh
        // parameter of crypto-key.
        byte[] salt = Utils.base64Decode(param(push.headers().get("encryption"), "salt"));
        String senderKey = param(push.headers().get("crypto-key"), "dh");
        // ECDH between the subscription's private key and the sender's key gives the shared
        // secret.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
        agreement.init(user.getPrivate());
        agreement.doPhase(Utils.loadPublicKey(senderKey), true);
        // First HKDF: with the auth secret as salt, it turns the shared secret into 32 bytes of
        // input key material.
        byte[] ikm = hkdf(auth, agreement.generateSecret(), "Content-Encoding: auth\0".getBytes(StandardCharsets.US_ASCII), 32);
        byte[] receiver = Utils.savePublicKey((ECPublicKey) user.getPublic());
        byte[] sender = Utils.base64Decode(senderKey);
        // The context is P-256 with its terminating zero (6 bytes), then each public key preceded
        // by its length as a two-byte big-endian number, receiver first. With 65-byte keys that is
        // 6 + 2 + 65 + 2 + 65 = 140 bytes.
        ByteBuffer context = ByteBuffer.allocate(6 + 2 + receiver.length + 2 + sender.length);
        context.put("P-256\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) receiver.length).put(receiver)
                .putShort((short) sender.length).put(sender);
        // Key and nonce come from the same salt and input material with different info strings: 16
        // bytes for an AES-128 key, 12 bytes for the GCM nonce.
        byte[] key = hkdf(salt, ikm, info("aesgcm", context.array()), 16);
        byte[] nonce = hkdf(salt, ikm, info("nonce", context.array()), 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is expected at the end of the body; doFinal throws if key, nonce or data
        // do not match, which fails the test.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] plain = cipher.doFinal(push.body());
        // The plaintext starts with a two-byte big-endian padding length, followed by that many
        // padding bytes. For example, 00 02 00 00 followed by the message means 2 padding bytes,
        // so the message starts at offset 4.
        int padding = ((plain[0] & 0xff) << 8) | (plain[1] & 0xff);
        return Arrays.copyOfRange(plain, 2 + padding, plain.length);
    }

    /**
     * Builds the info as "Content-Encoding: " plus the type and a zero byte, followed by the
     * context bytes.
     */
    private static byte[] info(String type, byte[] context) {
        byte[] prefix = ("Content-Encoding: " + type + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] info = Arrays.copyOf(prefix, prefix.length + context.length);
        System.arraycopy(context, 0, info, prefix.length, context.length);
        return info;
    }

    /**
     * HKDF with SHA-256. The extract step keys HMAC with the salt and MACs the input material to
     * get a pseudorandom key. The expand step keys HMAC with that key and MACs info followed by
     * the counter byte 1. Only one 32-byte block is computed, which covers the 32, 16 and 12 bytes
     * asked for here.
     */
    private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Re-initialising the same Mac is fine because doFinal has already reset it.
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update(info);
        return Arrays.copyOf(mac.doFinal(new byte[] {1}), length);
    }
}
