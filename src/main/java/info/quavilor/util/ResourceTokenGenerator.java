/*
 * Derives per-resource tokens from a signed user token. The last 40 characters of the user token,
 * its signature, become an HMAC key. The resource name followed by the unsigned part of the token
 * is signed with that key. signToken, which TokenGenerator also calls, computes the MAC of a byte
 * range and returns it as lowercase hex ASCII.
 */
package info.quavilor.util;

import info.quavilor.common.typesystem.SignedUserInfo;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ResourceTokenGenerator {

    public static final String TOKEN_PARAM = "BAT";

    public static byte[] HEX_CHARS = "0123456789abcdef".getBytes( StandardCharsets.US_ASCII);

    public static String generateResourceToken(String resource, SignedUserInfo userInfo) {

        // the last 40 chars of the user token are its hex signature
        String plainToken = userInfo.getToken().substring(0, userInfo.getToken().length() - 40);
        // The key is the user token's own signature, so a resource token is tied to that exact
        // user token.
        final Mac mac = getResourceMac("HmacSHA1", userInfo.getToken());
        final byte[] data = (resource + plainToken).getBytes( StandardCharsets.UTF_8);
        // The result is the unsigned part followed by 40 hex characters, because HmacSHA1 yields
        // 20 bytes.
        return plainToken + new String(signToken( data, 0, data.length, mac), StandardCharsets.US_ASCII);

    }

    public static Mac getResourceMac(String hmacAlgorithm, String token) {


        Mac mac;
        try {
            mac = Mac.getInstance(hmacAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // A token shorter than 40 characters throws StringIndexOutOfBoundsException.
        final String signature = token.substring(token.length() - 40);
        final SecretKeySpec signingKey = new SecretKeySpec(signature.getBytes( StandardCharsets.UTF_8), hmacAlgorithm);

        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        return mac;

    }


    public static byte[] signToken(byte[] token, int offset, int length, Mac mac) {

        mac.update(token, offset, length);

        // doFinal also resets the Mac, so the same instance can sign again.
        final byte[] signature = mac.doFinal();
        final byte[] hexSignature = new byte[signature.length * 2];
        int i = 0;
        for (byte b : signature) {
            // Each byte becomes two hex digits, high nibble first. Masking with 0xf drops the sign
            // extension, so byte -1 gives "ff".
            hexSignature[i++] = HEX_CHARS[(b >> 4) & 0xf];
            hexSignature[i++] = HEX_CHARS[b & 0xf];
        }

        return hexSignature;

    }
}
