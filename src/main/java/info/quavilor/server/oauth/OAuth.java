/*
 * Base of every OAuth provider. It holds the provider config, the app configuration and the shared
 * RestClient, builds the callback URL, and turns provider responses into JsonObjects. The nested
 * factory rebuilds a name-to-provider map on each configuration update and serves lookups from it.
 * Subclasses supply the token and user endpoints and the token flow. They use send as the common
 * transport, whose future completes with the parsed body or an OAuthError.
 */
package info.quavilor.server.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.error.OAuthError;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.listeners.ConfigurationUpdateListener;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OAuth {
	
	private static final Logger LOG = LoggerFactory.getLogger(OAuth.class);
	
	protected final String appName;
	protected final RuntimeConfiguration.OAuthProviderConfig config;
	protected final QuavilorConfiguration oConfig;
	protected final String providerName;

	protected final RestClient client;
	
    /**
     * Subscribes to configuration updates when constructed. providerMap starts null, so
     * getProvider relies on at least one commitConfigurationUpdate having run.
     */
    public static class OAuthProviderFactory implements ConfigurationUpdateListener {
        private volatile Map<String, OAuth> providerMap;
        private info.quavilor.rest.util.Module module;

        @Inject
        public OAuthProviderFactory(info.quavilor.rest.util.Module module, StateService state) {
            this.module = module;
            state.subscribeOnConfigurationUpdate(this);
        }

        @Override
        public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
            // A fresh map is filled and then published by a single volatile write, so concurrent
            // getProvider calls see either the old complete map or the new one. Providers switched
            // off in the new config drop out of the map.
            Map<String, OAuth> newMap = new HashMap<>();
            
            if (newConfiguration.google().getActive()) {
                newMap.put("google", new Google(module, newConfiguration.google()));
            }
            if (newConfiguration.facebook().getActive()) {
                newMap.put("facebook", new Facebook(module, newConfiguration.facebook()));
            }
            if (newConfiguration.twitter().getActive()) {
                newMap.put("twitter", new Twitter(module, newConfiguration.twitter()));
            }
            if (newConfiguration.github().getActive()) {
                newMap.put("github", new Github(module, newConfiguration.github()));
            }
            if (newConfiguration.linkedin().getActive()) {
                newMap.put("linkedin", new LinkedIN(module, newConfiguration.linkedin()));
            }
            if (newConfiguration.salesforce().getActive()) {
                newMap.put("salesforce", new Salesforce(module, newConfiguration.salesforce()));
            }
            
            providerMap = newMap;
            
        }

        /**
         * Keys are the lowercase names used above, such as "github". Both an unknown name and an
         * inactive provider produce NotFound rather than null.
         */
        public OAuth getProvider(String provider) throws NotFound {
            OAuth oAuthProvider = providerMap.get(provider);
            if (oAuthProvider == null) {
            	throw new NotFound("Unknown OAuth provider " + provider);
            } else {
                return oAuthProvider;
            }
        }

    }

	/**
	 * Module lookups happen once here; the config and client are then shared by every request this
	 * provider handles.
	 */
	public OAuth(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config, String providerName) {
		this.config = config;
		this.providerName = providerName;
		
		oConfig = (QuavilorConfiguration) module.moduleInstance(QuavilorConfiguration.class);
		appName = oConfig.app();
		client = (RestClient) module.moduleInstance(RestClient.class);	
	}

	protected String getRedirectURL(Request request) {
		String domain = request.getHeader(HttpHeader.HOST.toString());

		return "https://" + domain + oConfig.apiBasePath() + "/db/User/OAuth/" + providerName;
	}
	
    protected abstract URI getTokenApi();
    
    protected abstract URI getUserApi();
    
    public abstract CompletableFuture<JsonObject> getToken(Request request);
    
	/**
	 * The returned future is completed later from the Jetty listener: normally with the body as a
	 * JsonObject, exceptionally otherwise.
	 */
	public CompletableFuture<JsonObject> send( RestRequest restRequest ) {
		
		CompletableFuture<JsonObject> completableFuture = new CompletableFuture<>();
		
		// OAuth providers may not return JSON by default
		// so specify we desire JSON
		restRequest.accept("application/json");
		restRequest.send(new BufferingResponseListener() {
			
			@Override
			public void onComplete(Result result) {
				// An unsuccessful Result means a transport-level failure, and its Throwable is
				// passed on as is.
				if( result.isSucceeded() ) {
					int status = result.getResponse().getStatus();

					try {
						String content = this.getContentAsString();
						LOG.debug("oAuth Provider response status: {}", status);

						JsonParser parser = new JsonParser();
						// A body that is not a JSON object, or cannot be parsed, throws here and
						// is caught below, failing the future with that exception.
						JsonObject data = parser.parse(content).getAsJsonObject();

						// Sometimes Bad requests produce successful (2xx) status codes
						// so we check for the error response manually.
						if( status < 400 && !data.has("error") )
							completableFuture.complete(data);
						else {
							// Each error field is optional. For example, error=invalid_grant with
							// error_description=Bad code gives "Bad code: invalid_grant"; without
							// a description it gives just "invalid_grant".
							String error = data.has("error") ? data.get("error").getAsString() : null;
							String error_description = data.has("error_description") ? data.get("error_description").getAsString() : null;
							String error_uri = data.has("error_uri") ? data.get("error_uri").getAsString() : null;

							String description = error_description;
							if( description == null )
								description = error;
							else
								description += ": " + error;

							completableFuture.completeExceptionally( new OAuthError(description, error_uri) );
						}

					} catch( Exception e ) {
						completableFuture.completeExceptionally(e);
					}

				} else {
					completableFuture.completeExceptionally(result.getFailure());
				}
			}

		});

		return completableFuture;
	}
}
