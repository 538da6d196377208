/*
 * Builds and checks HMAC-signed ASCII tokens for users and for verification. A token is hex
 * timestamps, encoded object references and sometimes a nonce, followed by a 40-character hex
 * signature of everything before it. Verification recomputes that signature and compares the two.
 * Each thread keeps its own Mac built from the shared key, because a Mac holds running state
 * between update and doFinal.
 */
package info.quavilor.util;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.VerificationToken;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenGenerator {

    private final ThreadLocal<Mac> macThreadLocal;
    private final String           hmacAlogirthm;
    private final SecretKeySpec    signingKey;
    private final Base64.Encoder   b64URLEncoder;
    private final Base64.Encoder   b64Encoder;
    private final SecureRandom     secureRandom;

    public TokenGenerator(String hmacAlgorithm, String key) {

        this.macThreadLocal = new ThreadLocal<>();
        this.hmacAlogirthm = hmacAlgorithm;
        // The UTF-8 bytes of the key string form the HMAC key for every Mac this generator
        // creates.
        this.signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), hmacAlgorithm);

        try {
            this.secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        this.b64URLEncoder = Base64.getUrlEncoder();
        this.b64Encoder = Base64.getEncoder();
    }

    private Mac getHmac() {

        Mac mac = macThreadLocal.get();

        // The Mac is created lazily, once per thread. An unknown algorithm or a rejected key
        // therefore shows up here as a RuntimeException on first use, not in the constructor.
        if (mac == null) {

            try {
                mac = Mac.getInstance(hmacAlogirthm);
                mac.init(signingKey);
                macThreadLocal.set(mac);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException(e);
            }
        }

        return mac;

    }

    public String generateB64Hmac(String input) {

        Mac mac = getHmac();

        mac.update(input.getBytes(StandardCharsets.UTF_8));

        // Uses standard Base64 with padding, unlike the URL-safe encoder used for nonces.
        return b64Encoder.encodeToString(mac.doFinal());

    }

    public String generateToken(
            ObjectId userId, ObjectId[] roleIds, Instant creation, Instant shortLifeEnd
    ) {

        // the last 40 bytes hold the hex signature of the preceding bytes
        byte[] token = new byte[62 + 6 * roleIds.length];

        // Layout: 8 hex digits of creation time, 8 of short-life end, the user reference, the role
        // references, and then the signature. The array size leaves 6 bytes for the user reference
        // and 6 for each role, besides the 16 time digits and 40 signature bytes.
        ByteBuffer buffer = ByteBuffer.wrap(token);
        // %08x of the epoch second gives 8 lowercase hex digits, so 1700000000 becomes 6553f100.
        buffer.put(String.format("%08x", creation.getEpochSecond()).getBytes( StandardCharsets.US_ASCII));
        buffer.put(
                String.format("%08x", shortLifeEnd.getEpochSecond()).getBytes(
                        StandardCharsets.US_ASCII
                )
        );
        ObjectRef.of(Bucket.USER, userId).encodeTo(buffer);
        Arrays.stream(roleIds).forEach(o -> ObjectRef.of(Bucket.ROLE, o).encodeTo(buffer));
        // Signs bytes 0 to length-40, which are all written by this point, and fills the last 40
        // bytes with the hex digest.
        buffer.put(signToken(token, 0, token.length - 40));

        return new String(token, StandardCharsets.US_ASCII);

    }

    public String generateToken(SignedUserInfo userInfo) {

        return generateToken(
                userInfo.getUserId(), userInfo.getRoleIds(), userInfo.getCreation(),
                userInfo.getShortLife()
        );

    }

    public VerificationToken createVerificationToken(ObjectRef userRef) {

        // Uses the same 62-byte frame: 8 time digits, the reference, an 8-character nonce and the
        // 40-byte signature, which leaves 6 bytes for the reference.
        byte[] token = new byte[62];

        // Truncated to seconds so that the stored creation time equals what the hex digits encode.
        Instant creation= Instant.now().truncatedTo( ChronoUnit.SECONDS);
        ByteBuffer buffer = ByteBuffer.wrap(token);
        buffer.put(String.format("%08x", creation.getEpochSecond()).getBytes( StandardCharsets.US_ASCII));
        userRef.encodeTo(buffer);

        String nonce = generateRandomNonce();
        // 6 random bytes encode to exactly 8 Base64 characters with no padding.
        buffer.put(nonce.getBytes( StandardCharsets.US_ASCII));

        byte[] signature = signToken(token, 0, token.length - 40);
        buffer.put(signature);

        String tokenString = new String(token, StandardCharsets.US_ASCII);

        return new VerificationToken(tokenString, creation, userRef, nonce);


    }

    private String generateRandomNonce() {
        byte [] randomBytes = new byte[6];
        secureRandom.nextBytes(randomBytes);
        return b64URLEncoder.encodeToString(randomBytes);
    }

    public byte[] signToken(byte[] token, int offset, int length) {

        // Uses this thread's Mac, and the doFinal inside signToken resets it for the next call.
        return ResourceTokenGenerator.signToken(token, offset, length, getHmac());

    }

    /**
     * The Mac parameter lets a token be checked against a key other than this generator's own.
     */
    public void verifySignature(String token, Mac mac) throws BadCredentials {

        // The token is split 40 characters from the end, and the head is signed again and compared
        // with the tail. A token shorter than 40 characters throws
        // StringIndexOutOfBoundsException.
        final int signatureOffset = token.length() - 40;

        final byte[] data = token.substring(0, signatureOffset).getBytes( StandardCharsets.US_ASCII);
        final byte[] signature = token.substring(signatureOffset).getBytes(StandardCharsets.US_ASCII);
        final byte[] verified = ResourceTokenGenerator.signToken(data, 0, data.length, mac);

        if (!Arrays.equals( signature, verified)) {
            throw new BadCredentials("Signature is invalid.");
        }
    }

    public void verifySignature(String token) throws BadCredentials {

        verifySignature(token, getHmac());

    }

    public void verifyShortLife(SignedUserInfo userInfo) throws BadCredentials {

        // Expiry is checked first, so an expired token is reported as expired even if its
        // signature is also invalid.
        if (userInfo.isShortLifeExpired()) {
            throw new BadCredentials("UserInfo is expired.");
        }

        verifySignature(userInfo.getToken());

    }

    public void verifyLongLife(SignedUserInfo userInfo, Duration duration) throws BadCredentials {

        // Counts the duration from creation and ignores the short-life end. isBefore is strict, so
        // a token exactly at the limit still passes.
        if (userInfo.getCreation().plus( duration).isBefore(Instant.now())) {
            throw new BadCredentials("UserInfo is expired.");
        }

        verifySignature(userInfo.getToken());

    }

    public void validateVerificationToken(VerificationToken token, Duration lifetime) throws BadCredentials {

        // The token stays valid while creation plus lifetime is not before now, and the signature
        // is then checked with this generator's key.
        if (token.getCreation().plus( lifetime).isBefore(Instant.now())) {
            throw new BadCredentials("Token is expired.");
        }

        verifySignature(token.getToken());

    }
}
