/*
 * Starts an OAuth 1 login by fetching a request token from the named provider and redirecting the
 * client to that provider's verifier page. The token secret is stored in the state service under
 * the token, and the callback in DbUserOAuthProvider reads it back from there as the
 * oauth_token_secret argument. Errors in the asynchronous part are written as an error response.
 */
package info.quavilor.server.resource.db;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.oauth.OAuth;
import info.quavilor.server.oauth.OAuth1;
import info.quavilor.server.resource.OAuthResource;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class DbUserOAuth1Provider extends OAuthResource {

  private final OAuth.OAuthProviderFactory oAuthFactory;
  private final StateService stateService;

  @Inject
  public DbUserOAuth1Provider(OAuth.OAuthProviderFactory oAuth,
                              ConverterService converterService,
                              QuavilorConfiguration configuration,
                              StateService stateService,
                              TokenService tokenService) {
    super(tokenService, converterService, configuration);
    this.oAuthFactory = oAuth;
    this.stateService = stateService;
  }

  @Override
  public CompletableFuture<Void> doGetAsync(Request request, Response response)
      throws RestException, IOException {
    String providerID = request.getArgument("provider");
    OAuth oAuth = this.oAuthFactory.getProvider(providerID);

    // Anything that is not an OAuth1 provider, a null one included, ends in NotFound.
    if (!(oAuth instanceof OAuth1)) {
      throw new NotFound("Wrong redirect Uri.");
    }

    return ((OAuth1) oAuth).getRequestToken(request)
          .thenAccept(tokenObj -> {
            String token = tokenObj.get("oauth_token").getAsString();

            try {
              this.stateService
                  .setOAuthSecret(token, tokenObj.get("oauth_token_secret").getAsString());

              // For token T the redirect is the verifier API followed by ?oauth_token=T; checked
              // exceptions are wrapped in CompletionException because the lambda cannot throw
              // them.
              response.sendRedirect(((OAuth1) oAuth).getVerifierApi() + "?oauth_token=" + token);
            } catch (ServiceUnavailable | IOException e) {
              throw new CompletionException(e);
            }
          }).exceptionally(throwable -> {
            // Returning null completes the future normally once the error has been written to the
            // response.
            errorResponse(throwable, response);
            return null;
          });
  }
}
