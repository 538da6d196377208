/*
 * Base for OAuth 1.0a providers that sign with HMAC-SHA1. A login takes two calls: getRequestToken
 * obtains a temporary token whose callback points at this server's redirect URL, and getToken
 * later exchanges the returned token and verifier for an access token. Both build a key-sorted
 * parameter map with generateSignatureMap and sign it with generateSignature. They then send it as
 * the Authorization header from buildHeader and turn the url-encoded responses into JsonObjects.
 */
package info.quavilor.server.oauth;

import com.google.gson.JsonObject;

import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.client.RestRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.Fields;

public abstract class OAuth1 extends OAuth {
	
	private static final String UTF8 = "UTF-8";
	private static final Base64.Encoder b64Encoder = Base64.getEncoder();
	/**
	 * Per-thread because a Mac cannot be shared across threads; only the instance is cached, not
	 * its key.
	 */
	private final ThreadLocal<Mac> macThreadLocal = new ThreadLocal<>();
	
	protected static ThreadLocalRandom random = ThreadLocalRandom.current();

	public OAuth1(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config, String providerName) {
		super(module, config, providerName);
	}

	protected abstract URI getRequestTokenApi();
	
	public abstract URI getVerifierApi();
	
	public CompletableFuture<JsonObject> getRequestToken(Request request) {
		RestRequest req = client.newRequest( getRequestTokenApi() );
		
		Map<String, String> uriMap = generateSignatureMap();

		try {
			// The callback is url-encoded here and again when the whole base string is encoded. So
			// the signature base carries it twice-encoded while the header carries the
			// once-encoded value.
			uriMap.put("oauth_callback", URLEncoder.encode(getRedirectURL(request) + "?code", UTF8));
			
			// With no token secret yet, the key is the encoded consumer secret plus an empty token
			// part, e.g. "abc&".
			generateSignature(uriMap, "POST", getRequestTokenApi().toString(),
								URLEncoder.encode(config.getClientSecret(), UTF8) + "&");
		} catch(UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		req.header( HttpHeader.AUTHORIZATION, buildHeader(uriMap) );
		req.method(HttpMethod.POST);
		
		// The body is form-encoded, e.g. oauth_token=t&oauth_token_secret=s, which becomes
		// {oauth_token: "t", oauth_token_secret: "s"}.
		return req.send(String.class).thenApply ( entity -> {
			return urlEncodedToJson(entity.getEntity());
		});
	}
	@Override
	public CompletableFuture<JsonObject> getToken(Request request) {

		String token = request.getArgument("oauth_token");
		String verifier = request.getArgument("oauth_verifier");
		String token_secret = request.getArgument("oauth_token_secret");
		
		Map<String, String> uriMap = generateSignatureMap();
		uriMap.put("oauth_token", token);
		uriMap.put("oauth_verifier", verifier);
		
		String key;
		try {
			// token_secret comes from the callback request arguments; a null value makes
			// URLEncoder.encode throw.
			key = URLEncoder.encode(config.getClientSecret(), UTF8) +
							"&" + URLEncoder.encode(token_secret, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		// The verifier is included in the signature but then removed from the header map, because
		// it travels in the form body instead.
		generateSignature(uriMap, "POST", getTokenApi().toString(), key);

		uriMap.remove("oauth_verifier");
		
		RestRequest req = client.newRequest(getTokenApi());
		
		req.header(HttpHeader.AUTHORIZATION, buildHeader(uriMap));
		req.header(HttpHeader.CONTENT_TYPE, MimeTypes.Type.FORM_ENCODED.asString());
		req.method(HttpMethod.POST);

		Fields fields = new Fields();
		fields.add("oauth_verifier", verifier);

		req.content(new FormContentProvider(fields));
		
		// id and access_token are copied from user_id and oauth_token so callers read the same
		// keys as OAuth2 results. A missing source key yields JSON null.
		return req.send(String.class).thenApply( accessToken -> {
			
			JsonObject obj = urlEncodedToJson(accessToken.getEntity());
			obj.add("id", obj.get("user_id"));
			obj.add("access_token", obj.get("oauth_token"));
			
			return obj;
		});
	}
	
	/**
	 * TreeMap keeps the keys sorted, which the signature base string requires and buildHeader
	 * reuses. The nonce is two random non-negative ints concatenated as decimal: 123 and 45 give
	 * "12345". The timestamp is in epoch seconds.
	 */
	protected Map<String, String> generateSignatureMap() {
		Map<String, String> uriMap = new TreeMap<>();

		uriMap.put("oauth_consumer_key", config.getClientID());
		uriMap.put("oauth_nonce", "" + ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE) + ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE));
		uriMap.put("oauth_signature_method", "HMAC-SHA1");
		uriMap.put("oauth_timestamp", String.valueOf(Instant.now().getEpochSecond()));
		uriMap.put("oauth_version", "1.0");
		
		return uriMap;
	}
	
	protected void generateSignature(Map<String, String> uriMap, String method, String uri, String key) {
		String base = "";

		for( Map.Entry<String, String> entry : uriMap.entrySet() ) {
			base += base.isEmpty() ? "" : "&";
			base += entry.getKey();
			base += "=" + entry.getValue();
		}

		try {
			base = method + "&" + URLEncoder.encode(uri, UTF8) + "&" + URLEncoder.encode(base, UTF8);  
			
			Mac mac = macThreadLocal.get();

			if( mac == null ) {
				mac = Mac.getInstance("HmacSHA1");
				macThreadLocal.set(mac);
			}

			// the signing key differs per request, so the cached Mac is re-keyed every time
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1");
			mac.init(secret_key);
			
			String signature = b64Encoder.encodeToString( mac.doFinal(base.getBytes(UTF8)) );

			uriMap.put("oauth_signature", URLEncoder.encode(signature, UTF8));
		} catch( NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e ) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Produces e.g. OAuth a="1", b="2". Values are inserted as stored in the map, with no further
	 * encoding.
	 */
	protected String buildHeader( Map<String, String> uriMap ) {
		String authHeader = "";

		for( Map.Entry<String, String> entry : uriMap.entrySet() ) {
			authHeader += authHeader.isEmpty() ? "" : ", ";
			authHeader += entry.getKey();
			authHeader += "=\"" + entry.getValue() + "\"";
		}

		return "OAuth " + authHeader;
	}
	
	/**
	 * Splits pairs on '&' and each pair on its first '='. For "a=1&b=2" (length 7): i=0 takes
	 * "a"="1", next=3, so i becomes 4; then it takes "b"="2", and i becomes 8, ending the loop.
	 */
	private JsonObject urlEncodedToJson(String entity) {
		JsonObject token = new JsonObject();
		
		for( int i = 0; i <= entity.length(); ) {
			int colon = entity.substring(i).indexOf("=");
			int next = entity.substring(i).contains("&") ? entity.substring(i).indexOf("&") : entity.substring(i).length();
			
			token.addProperty(entity.substring(i, i + colon), entity.substring(i + colon + 1, i + next));
			i += (next + 1);
		}
		
		return token;
	}
	
}
