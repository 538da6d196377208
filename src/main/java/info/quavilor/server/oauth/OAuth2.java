/*
 * Base for authorization-code providers. getToken posts the code from the redirect to the token
 * endpoint and chains straight into getUserData, which fetches the profile with a Bearer token and
 * merges the token fields into it. Subclasses name their endpoints and may override getUserData,
 * as Facebook and Github do.
 */
package info.quavilor.server.oauth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.error.OAuthError;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.client.RestRequest;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.Fields;

public abstract class OAuth2 extends OAuth {

	protected final Schema schema;

	public OAuth2(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config, String providerName) {
		super(module, config, providerName);
		this.schema = (Schema) module.moduleInstance(Schema.class);
	}

	@Override
	public CompletableFuture<JsonObject> getToken(Request request) {
		
		RestRequest req = client.newRequest(getTokenApi());
		String code = request.getArgument("code");
		
		// Without a code no request is sent. The redirect's error_description, or a default text,
		// and its error_uri, if any, go into the OAuthError.
		if( code == null ) {
			CompletableFuture<JsonObject> future = new CompletableFuture<>();
			
			String description = request.getArgument("error_description");
			if( description == null )
				description = "The redirect uri was called without the required code parameter.";

			future.completeExceptionally( new OAuthError(description, (String) request.getArgument("error_uri")) );
			return future;
		}
				
		Fields fields = new Fields();
		// redirect_uri is rebuilt from the same Host header and path, since the token endpoint
		// compares it with the one used when authorizing.
		fields.add("redirect_uri", getRedirectURL(request));
		fields.add("code", code);
		fields.add("client_id", config.getClientID());
		fields.add("client_secret", config.getClientSecret());
		fields.add("grant_type", "authorization_code");
		
		req.content(new FormContentProvider(fields));
		req.header(HttpHeader.CONTENT_TYPE, MimeTypes.Type.FORM_ENCODED.asString());
		req.method(HttpMethod.POST);
		
		return send(req).thenCompose(this::getUserData);
	}
	
	public CompletableFuture<JsonObject> getUserData(JsonObject token) {
		RestRequest apiRequest = client.newRequest( getUserApi() );
		apiRequest.header(HttpHeader.AUTHORIZATION, "Bearer " + token.get("access_token").getAsString());
		apiRequest.method(HttpMethod.GET);		
		
		return send(apiRequest).thenApply( result -> {

			// Token fields overwrite profile fields of the same name; an access_token key in both
			// ends up holding the token's value.
			for( Map.Entry<String, JsonElement> el : token.entrySet() ) {
				result.add(el.getKey(), el.getValue());
			}

			return result;
		});
	}
}
