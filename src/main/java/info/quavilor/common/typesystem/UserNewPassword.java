/*
 * Request to set a new password, in one of two forms: a username and current password, or a token
 * with the credentials left null. Every constructor funnels into the four-argument one, which
 * refuses an empty new password. fromJson picks the token form when "token" holds a primitive.
 * toJson writes all four keys, so absent values become JSON null.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonObject;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UserNewPasswordSample;

@Sample(UserNewPasswordSample.class)
public class UserNewPassword {

    private String newPassword;
    private String token;
    private String username;
    private String password;

    public UserNewPassword(UserLogin userLogin, String newPassword) {
        this(userLogin.getUsername(), userLogin.getPassword(), newPassword, null);
    }

    public UserNewPassword(String newPassword, String token) {
        this(null, null, newPassword, token);
    }

    public UserNewPassword(String username, String password, String newPassword) {
        this(username, password, newPassword, null);
    }

    public UserNewPassword(String username, String password, String newPassword, String token) {
        // An empty new password throws IllegalArgumentException; a null one throws
        // NullPointerException.
        if (newPassword.isEmpty()) {
            throw new IllegalArgumentException("new password is empty");
        }

        this.username = username;
        this.password = password;
        this.token = token;
        this.newPassword = newPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public UserLogin toNewUserLogin() {
        // Needs a non-empty username, so it fits the credentials form; in the token form the null
        // username makes UserLogin throw.
        return new UserLogin(getUsername(), getNewPassword());
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("password", getPassword());
        json.addProperty("username", getUsername());
        json.addProperty("newPassword", getNewPassword());
        json.addProperty("token", getToken());

        return json;
    }

    public static UserNewPassword fromJson(JsonObject json) {
        // A token written as JSON null by toJson is not a primitive, so such JSON falls through to
        // the credentials branch.
        if (json.get("token") != null && json.get("token").isJsonPrimitive()) {
            return new UserNewPassword(json.get("newPassword").getAsString(), json.get("token").getAsString());
        }

        return new UserNewPassword(json.get("username").getAsString(), json.get("password").getAsString(), json.get("newPassword").getAsString());

    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
