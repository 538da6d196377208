/*
 * LinkedIn provider on the OAuth2 code flow. Its user endpoint also requests JSON through a format
 * query parameter, alongside the Accept header that send sets.
 */
package info.quavilor.server.oauth;

import info.quavilor.config.RuntimeConfiguration;

import java.net.URI;

public class LinkedIN extends OAuth2 {

	protected LinkedIN(info.quavilor.rest.util.Module module, RuntimeConfiguration.OAuthProviderConfig config) {
		super(module, config, "linkedin");
	}

	@Override
	protected URI getTokenApi() {
		return URI.create("https://www.linkedin.com/uas/oauth2/accessToken");
	}

	@Override
	protected URI getUserApi() {
		return URI.create("https://api.linkedin.com/v1/people/~?format=json");
	}
}
