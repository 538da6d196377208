/*
 * Google provider: only the token and userinfo endpoints are specific; the code exchange and
 * Bearer user lookup come unchanged from OAuth2.
 */
package info.quavilor.server.oauth;

import info.quavilor.config.RuntimeConfiguration;

import java.net.URI;

public class Google extends OAuth2 {

	protected Google(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "google");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://www.googleapis.com/oauth2/v3/token");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://www.googleapis.com/oauth2/v2/userinfo");
	}
}
