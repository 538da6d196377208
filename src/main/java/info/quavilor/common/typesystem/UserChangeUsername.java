/*
 * Request to rename a user, carrying the current username, the new one and the password. fromJson
 * first runs ensureJson, which accepts only an object where both usernames are JSON strings and
 * the password is a JSON primitive; otherwise it throws BadRequest. The constructor separately
 * refuses an empty new username, and toJson writes the three values back under the same keys.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UserChangeUsernameSample;
import info.quavilor.rest.error.BadRequest;

@Sample(UserChangeUsernameSample.class)
public class UserChangeUsername {

    private static final String USERNAME_PROPERTY = "username";
    private static final String PASSWORD_PROPERTY = "password";
    private static final String NEW_USERNAME_PROPERTY = "newUsername";

    private String username;
    private String newUsername;
    private String password;

    public UserChangeUsername(String username, String newUsername, String password) {
        // An empty new username throws IllegalArgumentException rather than BadRequest, even when
        // it arrives through fromJson.
        if (newUsername.isEmpty()) {
            throw new IllegalArgumentException("New username is empty");
        }

        this.username = username;
        this.newUsername = newUsername;
        this.password = password;
    }

    public static UserChangeUsername fromJson(JsonObject json) throws BadRequest {
        if (ensureJson(json)) {
            String username = json.get(USERNAME_PROPERTY).getAsString();
            // Because ensureJson accepts any primitive password, a number or boolean here is
            // turned into its string form by getAsString.
            String password = json.get(PASSWORD_PROPERTY).getAsString();
            String newUsername = json.get(NEW_USERNAME_PROPERTY).getAsString();

            // The constructor's order is username, newUsername, password, unlike the read order
            // above.
            return new UserChangeUsername(username, newUsername, password);
        }

        throw new BadRequest("Illegal username or password");
    }

    private static boolean ensureJson(JsonObject jsonObject) {
        if (jsonObject != null) {
            JsonElement username = jsonObject.get(USERNAME_PROPERTY);
            JsonElement newUsername = jsonObject.get(NEW_USERNAME_PROPERTY);
            JsonElement password = jsonObject.get(PASSWORD_PROPERTY);

            // isJsonPrimitive is checked first, so an object, array or JSON null value gives
            // false.
            return username != null && username.isJsonPrimitive() && username.getAsJsonPrimitive().isString() &&
                    newUsername != null && newUsername.isJsonPrimitive() && newUsername.getAsJsonPrimitive().isString() &&
                    password != null && password.isJsonPrimitive();
        }
        // A null object counts as invalid, so fromJson throws BadRequest.
        return false;
    }

    public String getUsername() {
        return username;
    }

    public String getNewUsername() {
        return newUsername;
    }

    public String getPassword() {
        return password;
    }

    public JsonElement toJson() {
        JsonObject json = new JsonObject();

        json.addProperty(USERNAME_PROPERTY, getUsername());
        json.addProperty(PASSWORD_PROPERTY, getPassword());
        json.addProperty(NEW_USERNAME_PROPERTY, getNewUsername());

        return json;
    }

}
