package info.quavilor.pluggable.types.data;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * A user object. The password hash, salt, OAuth ids and verification state are hidden fields.
 */
public interface OUser extends OObject {

    default String getUsername() {
        return (String) getValue("username");
    }

    default void setUsername(String username) {
        setValue("username", username);
    }

    /**
     * @return true while the user has not verified the account
     */
    default boolean isInactive() {
        return Boolean.TRUE.equals(getValue("inactive"));
    }

    default void setInactive(boolean inactive) {
        setValue("inactive", inactive);
    }

    /**
     * @return the Base64 password hash, null for users without password
     */
    default String getPassword() {
        return (String) getValue("_password");
    }

    default void setPassword(String password) {
        setValue("_password", password);
    }

    default String getSalt() {
        return (String) getValue("_salt");
    }

    default void setSalt(String salt) {
        setValue("_salt", salt);
    }

    /**
     * @return when the user's tokens were last revoked (UTC)
     */
    default LocalDateTime getRevokedAt() {
        return (LocalDateTime) getValue("_revokedAt");
    }

    default void setRevokedAt(LocalDateTime revokedAt) {
        setValue("_revokedAt", revokedAt);
    }

    /**
     * @return the user's id by OAuth provider, or null
     */
    @SuppressWarnings("unchecked")
    default Map<String, String> getOAuth() {
        return (Map<String, String>) getValue("_oAuth");
    }

    default void setOAuth(Map<String, String> oAuth) {
        setValue("_oAuth", oAuth);
    }

    /**
     * @return the requested new username until it is verified
     */
    default String getTempUsername() {
        return (String) getValue("_tempUsername");
    }

    default void setTempUsername(String tempUsername) {
        setValue("_tempUsername", tempUsername);
    }

    default String getVerificationNonce() {
        return (String) getValue("_verificationNonce");
    }

    default void setVerificationNonce(String verificationNonce) {
        setValue("_verificationNonce", verificationNonce);
    }
}
