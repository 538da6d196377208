/*
 * Handles the OAuth callback. It exchanges the request for the provider's user data, finds the
 * user linked to that provider and id or registers a new one, signs a user info token, and runs
 * the provider's module code if there is any. The optional state argument is a JSON object whose
 * isGlobal, redirect and loginOption keys set the token scope and decide whether the result goes
 * out as a redirect or as a JSON body. Both success and failure end in a response, and the failure
 * path makes the same redirect choice.
 */
package info.quavilor.server.resource.db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.error.OAuthError;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.oauth.OAuth;
import info.quavilor.server.oauth.OAuth1;
import info.quavilor.server.resource.OAuthResource;
import info.quavilor.server.services.CorsService;
import info.quavilor.server.services.NodeService;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.services.node.NodeRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUserOAuthProvider extends OAuthResource {
  private static final Logger LOG = LoggerFactory.getLogger(DbUserOAuthProvider.class);

  private final StateService stateService;
  private final OAuth.OAuthProviderFactory oAuthFactory;
  private final NodeService node;
  private final TokenService tokenService;
  private final Schema schema;
  private final CorsService corsService;
  private final RegisterAndLoginService registerAndLoginService;

  @Inject
  public DbUserOAuthProvider(StateService stateService,
      ConverterService converterService,
      TokenService tokenService,
      OAuth.OAuthProviderFactory oAuth,
      QuavilorConfiguration configuration,
      NodeService nodeService,
      RegisterAndLoginService registerAndLoginService,
      Schema schema,
      CorsService corsService) {
    super(tokenService, converterService, configuration);
    this.stateService = stateService;
    oAuthFactory = oAuth;
    this.node = nodeService;
    this.tokenService = tokenService;
    this.registerAndLoginService = registerAndLoginService;
    this.schema = schema;
    this.corsService = corsService;
  }

  @Override
  public CompletableFuture<Void> doGetAsync(Request request, Response response)
      throws RestException, IOException {

    String providerID = request.getArgument("provider");
    OAuth oAuth = this.oAuthFactory.getProvider(providerID);
    String param = request.getArgument("state");

    // A missing state parameter becomes an empty object, so every state.has check below is false
    // and the response is written directly rather than redirected.
    JsonObject state = param == null ?
        new JsonObject() :
        new JsonParser().parse(param).getAsJsonObject();

    // OAuth 1 callbacks need the secret that DbUserOAuth1Provider stored under the returned
    // oauth_token. It is looked up synchronously here, so a failure in this lookup is thrown from
    // this method and never reaches the exceptionally handler.
    if (oAuth instanceof OAuth1) {
      String token = request.getArgument("oauth_token");
      request.setArgument("oauth_token_secret", this.stateService.getOAuthSecret(token));
    }

    // Starting from a completed future means an exception thrown directly by getToken completes
    // the chain exceptionally and reaches the exceptionally handler, instead of escaping this
    // method.
    return CompletableFuture.completedFuture(null)
        .thenCompose((ignored) -> oAuth.getToken(request))
        .<UserResult>thenCompose((data) -> {
          String userId = data.get("id").getAsString();

          // Check if an oUser exists with that id
          OUser user = this.registerAndLoginService.getUserByOAuth(providerID, userId);

          // create a login if user is not found
          CompletableFuture<OUser> result;
          if (user != null) {
            result = CompletableFuture.completedFuture(user);
          } else {
            result = createUser(request, response, providerID, data);
          }

          // after creating user, create the user info
          CompletableFuture<UserResult> userResult = result.thenApply((userObject) -> {
            // isGlobal is true only when the state has the key and its value is true.
            boolean isGlobal = state.has("isGlobal") && state.get("isGlobal").getAsBoolean();
            SignedUserInfo userInfo = tokenService.createSignedUserInfo(userObject, isGlobal);
            return new UserResult(userObject, userInfo);
          });

          // check for user code and call it
          Bucket oAuthBucket = new Bucket("oauth." + providerID, Bucket.BucketType.db);
          if (this.node.hasCode(CodeType.MODULE, oAuthBucket)) {
            // The module runs with the signed user info and the provider data as content. Its
            // result is discarded and the chain continues with the same user result, but a failing
            // module fails the whole login.
            return userResult.thenCompose((userInfo) -> {
              NodeRequest<JsonObject> req =
                  this.node.newCodeRequest(JsonObject.class, CodeType.MODULE, oAuthBucket, userInfo.getSignedUserInfo());
              req.content(data);
              return this.node.send(req, OObject.class);
            }).thenCompose((r) -> userResult);
          } else {
            return userResult;
          }
        }).thenAccept(userResult -> { // generate a response
          if (state.has("redirect")) {
            String url = state.get("redirect").getAsString();
            // For redirect /done, token T and loginOption L the URL becomes
            // /done?token=T&loginOption=L. It is sent with 302 only if the CORS service accepts
            // it; otherwise a BadRequest fails the chain and is handled below.
            url += "?token=" + userResult.getSignedUserInfo().getToken();
            if (state.has("loginOption")) {
              url += "&loginOption=" + state.get("loginOption").getAsString();
            }

            if (this.corsService.verifyURL(url)) {
              try {
                response.sendRedirect(302, url);
              } catch (IOException e) {
                throw new CompletionException(e);
              }
            } else {
              throw new CompletionException(new BadRequest(
                  "Invalid redirect url. Your redirect url needs to be white listed in the Baqend configuration."));
            }
          } else {
            // Without a redirect, the token is set on the response, repeated in a header object
            // under the authorization token header name, and sent with the user object converted
            // to JSON in a 200 response.
            this.tokenService.setAuthorizationToken(response, userResult.getSignedUserInfo());
            JsonObject header = new JsonObject();
            header.addProperty(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString(),
                userResult.getSignedUserInfo().getToken());
            JsonElement entity = this.converterService
                .toRepresentation(OObject.class, JsonElement.class, userResult.getUserObject());

            generateResponse(response, 200, header, entity);
          }
        }).exceptionally(throwable -> {
          // Errors raised inside the stages arrive wrapped in a CompletionException; unwrapping
          // one level lets the message and the OAuthError check see the real cause.
          if (throwable instanceof CompletionException) {
            throwable = throwable.getCause();
          }
          if (state.has("redirect")) {
            String url = state.get("redirect").getAsString();
            try {
              // URLEncoder encodes spaces as +, which is replaced by %20, so the message bad token
              // becomes bad%20token; a null message gives an empty errorMessage.
              String errorMessage = URLEncoder.encode(
                  throwable.getMessage() != null ? throwable.getMessage() : "", "UTF-8")
                  .replaceAll("\\+", "%20");

              url += "?errorMessage=" + errorMessage;

              if (throwable instanceof OAuthError) {
                String errorUri = URLEncoder.encode(((OAuthError) throwable).getErrorUri(), "UTF-8");
                url += "&errorUri=" + errorUri;
              }
            } catch (UnsupportedEncodingException e) {
              LOG.warn("An unexcpected error has occured", e);
            }

            if (this.corsService.verifyURL(url)) {
              try {
                response.sendRedirect(302, url);
              } catch (IOException e) {
                throw new RuntimeException(e);
              }
            } else {
              // If the CORS service rejects the error redirect target, the error is written as a
              // normal error response instead.
              errorResponse(throwable, response);
            }
          } else {
            errorResponse(throwable, response);
          }

          return null;
        });
  }

  /**
   * Builds a new user in the USER bucket with a default ACL and registers it through the
   * register-and-login service with the caller's user info.
   */
  public CompletableFuture<OUser> createUser(Request request, Response response,
      String providerId, JsonObject data) {
    try {
      OUser oUser = this.schema.getClass(Bucket.USER)
          .newInstance(ObjectRef.create(Bucket.USER), ObjectAcl.createDefault());
      JsonElement email = data.get("email");
      // The email becomes the username when it is present, not JSON null and not empty; otherwise
      // a random UUID is used.
      String username = email == null || email.isJsonNull() || email.getAsString().isEmpty() ?
          UUID.randomUUID().toString() :
          email.getAsString();
      oUser.setUsername(username);
      // The user is stored with a single provider-to-id entry, the same pair that getUserByOAuth
      // receives when this account logs in again.
      Map<String,String> oauth = new HashMap<>(1);
      oauth.put(providerId, data.get("id").getAsString());
      oUser.setOAuth(oauth);
      UserRegister register = new UserRegister(oUser, null);
      return this.registerAndLoginService
          .registerUser(request, response, register, getUserInfo(request, response));
    } catch (RestException e) {
      // createUser runs inside a thenCompose stage, so the wrapped RestException completes that
      // stage exceptionally and reaches the exceptionally handler in doGetAsync.
      throw new CompletionException(e);
    }
  }
}
