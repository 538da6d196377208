/*
 * Represents an authenticated user whose identity comes from a signed token string. parse slices
 * the token into fixed-width fields: creation and short-life end as hex seconds, a six-character
 * user id, the role refs and a trailing signature. The result passes through the ref-based
 * UserInfo constructor, which checks the buckets. fromJson and toJson add the token and both
 * instants to the UserInfo JSON.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonObject;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.SignedUserInfoSample;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

@Sample(SignedUserInfoSample.class)
public class SignedUserInfo extends UserInfo {

    public enum TokenType {
        RESOURCE, USER
    }

    public static final int SIGNATURE_LENGTH = 40;

    public static final int TIME_LENGTH = 8;

    // two timestamps, the 6 character encoded user id and the signature
    public static final int MIN_TOKEN_LENGTH = TIME_LENGTH * 2 + 6 + SIGNATURE_LENGTH;

    public static SignedUserInfo parse(String token, boolean global, TokenType type) {
        if (token.length() < MIN_TOKEN_LENGTH) {
            throw new IllegalArgumentException("Invalid token");
        }

        int offset = 0;
        // offset += TIME_LENGTH advances the cursor inside the substring call, so the next field
        // starts where this one ended; for example "00000010" parses to 16 seconds after the
        // epoch. A non-hex field throws NumberFormatException here, outside the try, so it does
        // not become "Invalid token".
        int creation = Integer.parseInt(token.substring(offset, offset += TIME_LENGTH), 16);
        int shortLifeEnd = Integer.parseInt(token.substring(offset, offset += TIME_LENGTH), 16);
        ObjectRef userId = ObjectRef.decodeRef(token.substring(offset, offset += 6));
        // Roles take whatever lies between the user id and the last 40 characters, so a
        // 62-character token gives an empty role string.
        ObjectRef[] roles = ObjectRef.decodeRefs(token.substring(offset, token.length() - SIGNATURE_LENGTH));

        try {
            return new SignedUserInfo(token, Instant.ofEpochSecond(creation), Instant.ofEpochSecond(shortLifeEnd), userId, Arrays.asList(roles), global, type);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid token");
        }
    }

    public static SignedUserInfo parse(String b64SignedToken) {
        return parse(b64SignedToken, false);
    }

    public static SignedUserInfo parse(String token, boolean global) {
        return parse(token, global, TokenType.USER);
    }

    private final String token;

    private final Instant creation;

    private final Instant shortLife;

    private final TokenType type;

    private boolean global;

    /**
     * Id-based form: UserInfo builds the refs lazily, and no bucket check runs.
     */
    public SignedUserInfo(String token, Instant creation, Instant shortLife, ObjectId userId, ObjectId[] roles, boolean global, TokenType type) {
        super(userId, roles);
        this.token = token;
        this.creation = creation;
        this.shortLife = shortLife;
        this.global = global;
        this.type = type;
    }

    public SignedUserInfo(String token, Instant creation, Instant shortLife, ObjectRef userId, List<ObjectRef> roles, boolean global, TokenType type) {
        super(userId, roles);
        this.token = token;
        this.creation = creation;
        this.shortLife = shortLife;
        this.global = global;
        this.type = type;
    }

    @Override
    public boolean isSigned() {
        return true;
    }

    @Override
    public SignedUserInfo asSigned() {
        return this;
    }

    public String getToken() {
        return token;
    }

    public Instant getCreation() {
        return creation;
    }

    public Instant getShortLife() {
        return shortLife;
    }

    /**
     * Strictly after: at the exact end instant the short life still counts as unexpired.
     */
    public boolean isShortLifeExpired() {
        return Instant.now().isAfter(getShortLife());
    }

    public boolean isGlobal() {
        return global;
    }

    public TokenType getType() {
        return type;
    }

    public boolean isResource() {
        return getType().equals(TokenType.RESOURCE);
    }

    public static SignedUserInfo fromJson(JsonObject jsonObject) {
        UserInfo userInfo = UserInfo.fromJson(jsonObject);
        final String token = jsonObject.get("token").getAsString();
        final Instant createdAt = Instant.parse(jsonObject.get("createdAt").getAsString());
        final Instant shortLifeEndsAt = Instant.parse(jsonObject.get("shortLifeEndsAt").getAsString());

        // The JSON carries neither the global flag nor the type, so an object built here is always
        // non-global and of type USER.
        return new SignedUserInfo(token, createdAt, shortLifeEndsAt, userInfo.getUser(), userInfo.getRoles(), false, TokenType.USER);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.addProperty("token", getToken());
        jsonObject.addProperty("createdAt", getCreation().toString());
        jsonObject.addProperty("shortLifeEndsAt", getShortLife().toString());
        return jsonObject;
    }

}
