/*
 * Username and password credentials with a global flag, convertible to and from JSON. The
 * constructor refuses an empty username. fromJson treats a missing "global" key as false, and
 * toJson always writes all three properties.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonObject;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UserLoginSample;

@Sample(UserLoginSample.class)
public class UserLogin {

    private String username;
    private String password;
    private boolean global;

    public UserLogin(String username, String password) {
        this(username, password, false);
    }

    public UserLogin(String username, String password, boolean global) throws IllegalArgumentException {
        // A null username throws NullPointerException here rather than the
        // IllegalArgumentException.
        if (username.isEmpty()) {
            throw new IllegalArgumentException("Username is empty");
        }

        this.username = username;
        this.password = password;
        this.global = global;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public boolean isGlobal() {
        return global;
    }

    public JsonObject toJson() {
        JsonObject userLoginJson = new JsonObject();

        userLoginJson.addProperty("username", getUsername());
        userLoginJson.addProperty("password", getPassword());
        userLoginJson.addProperty("global", isGlobal());

        return userLoginJson;
    }

    public static UserLogin fromJson(JsonObject json) {
        boolean isGlobal = false;
        if (json.get("global") != null) {
            isGlobal = json.get("global").getAsBoolean();
        }
        // Username and password have no default: a missing key makes get return null, and the
        // chained getAsString then throws.
        return new UserLogin(
                json.get("username").getAsString(), json.get("password").getAsString(), isGlobal);
    }

}
