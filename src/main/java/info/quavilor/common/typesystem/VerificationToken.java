package info.quavilor.common.typesystem;

import java.time.Instant;

/**
 * A token mailed to verify a user or a username change. Layout (62 ASCII characters): creation
 * as 8 hex digits of epoch seconds, the 6 character user ref, an 8 character nonce and the 40
 * character signature.
 */
public class VerificationToken {

    private static final int TIME_LENGTH = 8;
    private static final int NONCE_LENGTH = 8;
    private static final int SIGNATURE_LENGTH = 40;
    private static final int TOKEN_LENGTH = TIME_LENGTH + ObjectRef.ENCODED_LENGTH + NONCE_LENGTH + SIGNATURE_LENGTH;

    private final String token;
    private final Instant creation;
    private final ObjectRef userRef;
    private final String nonce;

    public VerificationToken(String token, Instant creation, ObjectRef userRef, String nonce) {
        this.token = token;
        this.creation = creation;
        this.userRef = userRef;
        this.nonce = nonce;
    }

    /**
     * Splits a token into its fields; the signature is not checked here. A malformed token throws
     * IllegalArgumentException.
     */
    public static VerificationToken parse(String token) {
        if (token == null || token.length() != TOKEN_LENGTH) {
            throw new IllegalArgumentException("Invalid token");
        }
        int offset = 0;
        Instant creation = Instant.ofEpochSecond(Long.parseLong(token.substring(offset, offset += TIME_LENGTH), 16));
        ObjectRef userRef = ObjectRef.decodeRef(token.substring(offset, offset += ObjectRef.ENCODED_LENGTH));
        if (!userRef.getBucket().equals(Bucket.USER)) {
            throw new IllegalArgumentException("Invalid token");
        }
        String nonce = token.substring(offset, offset + NONCE_LENGTH);
        return new VerificationToken(token, creation, userRef, nonce);
    }

    public String getToken() {
        return token;
    }

    public Instant getCreation() {
        return creation;
    }

    public ObjectRef getUserRef() {
        return userRef;
    }

    public String getNonce() {
        return nonce;
    }
}
