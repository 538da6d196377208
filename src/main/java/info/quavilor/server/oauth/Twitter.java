/*
 * Twitter provider on the OAuth1 two-step flow. The request-token and access-token endpoints serve
 * getRequestToken and getToken, while getVerifierApi gives the authenticate page the user is sent
 * to.
 */
package info.quavilor.server.oauth;

import info.quavilor.config.RuntimeConfiguration;

import java.net.URI;

public class Twitter extends OAuth1 {

	protected Twitter(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "twitter");
	}

	@Override
	protected URI getRequestTokenApi() {
		return URI.create("https://api.twitter.com/oauth/request_token");
	}

	@Override
	public URI getVerifierApi() {
		return URI.create("https://api.twitter.com/oauth/authenticate");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://api.twitter.com/oauth/access_token");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://api.twitter.com/oauth/authorize");
	}
}
