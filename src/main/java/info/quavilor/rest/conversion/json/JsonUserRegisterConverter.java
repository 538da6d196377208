/*
 * Reads and writes a user registration, converting the user part through the object converter. On
 * reading, "bucket" is fixed to the User class, a missing or JSON-null password becomes null, and
 * a missing "login" or "global" becomes false.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.SimpleContext;
import info.quavilor.rest.error.RestException;

/**
 * Registrations as {"user": {..}, "password": "..", "login": true, "global": false}; the user is
 * an object of the User class, login and global default to false. The password is never written.
 */
@Accept("application/json")
public class JsonUserRegisterConverter extends Converter<UserRegister, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, UserRegister source, Class<?>[] genericParams) throws RestException {
        JsonObject json = new JsonObject();
        // The user is written with the caller's context, not the User-bucket context used when
        // reading.
        json.add("user", toFormat(context, OObject.class, source.getUser()));
        json.addProperty("login", source.withLogin());
        json.addProperty("global", source.isGlobal());
        return json;
    }

    @Override
    public UserRegister toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        JsonObject json = source.getAsJsonObject();
        SimpleContext userContext = new SimpleContext(context);
        // Forcing Bucket.USER makes the user object resolve against the User class, whatever
        // bucket the caller's context carried.
        userContext.setArgument("bucket", Bucket.USER);
        JsonElement password = json.get("password");
        // The object converter's result is cast to OUser.
        return new UserRegister((OUser) toObject(userContext, OObject.class, json.get("user")),
                password == null || password.isJsonNull() ? null : password.getAsString(),
                json.has("login") && json.get("login").getAsBoolean(),
                json.has("global") && json.get("global").getAsBoolean());
    }
}
