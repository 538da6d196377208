/*
 * Provider that keeps the inherited code exchange and Bearer user lookup, then fills in the email
 * when the profile lacks a usable one. In that case it asks the user API's /emails endpoint and
 * stores the address flagged primary.
 */
package info.quavilor.server.oauth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.client.RestRequest;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class Github extends OAuth2 {
	
	protected Github(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "github");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://github.com/login/oauth/access_token");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://api.github.com/user");
	}

	@Override
	public CompletableFuture<JsonObject> getUserData(JsonObject token) {

		return super.getUserData(token).thenCompose( object -> {
			// An email counts as present only if it is non-null and contains '@'; otherwise the
			// extra request is made.
			if( object.has("email") && !object.get("email").isJsonNull() && object.get("email").getAsString().contains("@") )
				return CompletableFuture.completedFuture(object);

			RestRequest emailRequest = client.newRequest( URI.create(getUserApi().toString() + "/emails") );
			emailRequest.header(HttpHeader.AUTHORIZATION, "Bearer " + token.get("access_token").getAsString());
			emailRequest.method(HttpMethod.GET);

			// Any failure of the email request is absorbed: the profile is returned unchanged, so
			// this future does not fail for it.
			return emailRequest.send(JsonArray.class).thenApply( emails -> {

				String address = null;
				for( JsonElement elem : emails.getEntity() ) {
					JsonObject mail = elem.getAsJsonObject();
					if( mail.has("primary") && mail.get("primary").getAsBoolean() ) {
						address = mail.get("email").getAsString();
						break;
					}
				}
				// If no entry is marked primary, address stays null and the email property becomes
				// JSON null.
				object.addProperty("email", address);

				return object;
			}).exceptionally((t) -> object);
		});

	}
}
