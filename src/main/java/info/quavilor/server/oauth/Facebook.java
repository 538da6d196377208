/*
 * Facebook provider. The token exchange comes from OAuth2, but the user lookup is replaced: the
 * access token goes as a query parameter together with an HMAC-SHA256 proof of it, keyed by the
 * client secret. The lookup result is returned with the access token added back in.
 */
package info.quavilor.server.oauth;

import com.google.gson.JsonObject;

import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.client.RestRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.http.HttpMethod;

public class Facebook extends OAuth2 {

	/**
	 * One Mac per thread, since a Mac keeps state between init and doFinal and cannot be shared
	 * across threads. Each one is keyed only once, because the client secret comes from this
	 * instance's fixed config.
	 */
	private final ThreadLocal<Mac> macThreadLocal = new ThreadLocal<>();

	protected Facebook(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "facebook");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://graph.facebook.com/v2.12/oauth/access_token");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://graph.facebook.com/v2.12/me");
	}
	
	@Override
	public CompletableFuture<JsonObject> getUserData(JsonObject token) {
		String accessToken = token.get("access_token").getAsString();

		RestRequest apiRequest = client.newRequest(getUserApi());
		apiRequest.param("fields", "email");
		apiRequest.param("access_token", accessToken);
		
		apiRequest.param("appsecret_proof", createProof(accessToken));
		
		apiRequest.method(HttpMethod.GET);

		// The access token is copied into the result so callers of getToken still see it, much as
		// OAuth2.getUserData merges the whole token object.
		return send(apiRequest).thenApply( result -> {
			result.addProperty("access_token", accessToken);
			return result;
		});
	}

	/**
	 * Returns the lowercase hex HMAC-SHA256 of the token's UTF-8 bytes. For example, the 32-byte
	 * digest becomes a 64-character string. Checked crypto and encoding exceptions are rethrown
	 * unchecked.
	 */
	private String createProof(String token) {

		Mac mac = macThreadLocal.get();

		byte[] byteToken;

		try {
			// The first call on a thread builds and keys the Mac. Later calls reuse it, because
			// doFinal resets it for the next token.
			if( mac == null ) {
				mac = Mac.getInstance("HmacSHA256");
				SecretKeySpec secret_key = new SecretKeySpec(config.getClientSecret().getBytes("UTF-8"), "HmacSHA256");
				mac.init(secret_key);

				macThreadLocal.set(mac);
			}

			byteToken = mac.doFinal(token.getBytes("UTF-8"));
		} catch( NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e ) {
			throw new RuntimeException(e);
		}

		return DatatypeConverter.printHexBinary( byteToken ).toLowerCase();
	}
}
