/*
 * Salesforce provider on the OAuth2 code flow. Its redirect URL delegates to the base, so the
 * callback path ends in /salesforce.
 */
package info.quavilor.server.oauth;

import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.Request;

import java.net.URI;

public class Salesforce extends OAuth2 {

	public Salesforce(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "salesforce");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://sandbox.example/services/oauth2/token");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://sandbox.example/services/oauth2/userinfo");
	}
	
	@Override
	protected String getRedirectURL(Request request) {
		return super.getRedirectURL(request);
	}
}
