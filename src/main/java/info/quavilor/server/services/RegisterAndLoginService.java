/*
 * Handles user registration, email verification, password changes and resets, username changes and
 * login lookup, on top of user storage, a token service, a staging layer that writes objects, and
 * mail delivery. Registration either inserts the user directly or, when verification is on and the
 * user has no OAuth data, inserts or overwrites an inactive account and mails a verification link.
 * Verification, username change and password reset share one pattern: generate a token, store its
 * nonce on the user, write the user, then fill a configured mail template, optionally pass it
 * through a server-side code module, and send it. The mail settings stay null until
 * commitConfigurationUpdate has run once, and configure supplies the domain and app name used in
 * links and texts.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserChangeUsername;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.common.typesystem.VerificationToken;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.Mail;
import info.quavilor.predefined.MailBuilder;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.Conflict;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.node.NodeRequest;
import info.quavilor.server.stages.Stage;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.validator.routines.EmailValidator;

public class RegisterAndLoginService extends Service {
    /**
     * {{url}} is replaced with the result of getApiUrl and {{token}} with the generated token,
     * giving a link to the verify endpoint under the user bucket's path.
     */
    private static final String VERIFY_URL = "{{url}}" + Bucket.USER.getPath() + "/verify?token={{token}}";
    private static final String USERNAME_VERIFY_URL = "{{url}}" + Bucket.USER.getPath() + "/verifyUsername?token={{token}}";
    /**
     * Query parameter name that startReset appends when the configured reset link has no {{token}}
     * placeholder.
     */
    private static final String RESET_TOKEN = "bq-token";

    private final UserAndRoles userAndRoles;
    private final TokenService tokenService;
    private final Stage stage;
    private final OidResolverProvider oidResolverProvider;
    private final Schema schema;
    private final MailService mailService;
    private final NodeService nodeService;

    /**
     * Volatile so that the values swapped in by commitConfigurationUpdate become visible to
     * request threads without locking; any flow that reads one before the first commit fails on
     * null.
     */
    private volatile RuntimeConfiguration.VerificationConfig verificationConfig;
    private volatile RuntimeConfiguration.ResetPasswordConfig resetPasswordConfig;
    private volatile RuntimeConfiguration.ChangeUsernameConfig changeUsernameConfig;
    /**
     * Set by configure; supplies the domain, API base path and app name used in links, bodies and
     * subjects.
     */
    private QuavilorConfiguration config;

    @Inject
    public RegisterAndLoginService(UserAndRoles userAndRoles, TokenService tokenService, Stage stage, OidResolverProvider oidResolverProvider, Schema schema, MailService mailService, NodeService nodeService) {
        this.userAndRoles = userAndRoles;
        this.tokenService = tokenService;
        this.stage = stage;
        this.oidResolverProvider = oidResolverProvider;
        this.schema = schema;
        this.mailService = mailService;
        this.nodeService = nodeService;
    }

    @Override
    public synchronized void configure(QuavilorConfiguration configuration) {
        this.config = configuration;
    }

    /**
     * Path without email verification: a taken username gives Conflict even if that account is
     * inactive, then id, ACL and password hash are assigned and the user is inserted with the
     * caller's rights.
     */
    private CompletableFuture<OUser> registerNewUser(Request request, Response response, UserRegister register, UserInfo userInfo) throws RestException {
        OUser user = register.getUser();
        if (userAndRoles.getUserByName(user.getUsername()) != null)
            throw new Conflict("Username has already been taken.");

        setUserData(register);

        ObjectRef userRef = user.getRef();
        // The future yields the stored object cast to OUser; the caller's insert permission was
        // already checked in registerUser.
        return stage.insert(request, response, userRef, user, userInfo).thenApply(obj -> (OUser) obj);
    }

    /**
     * Verification path: an active account with the same name gives Conflict, while an inactive
     * one may be registered again and is overwritten in place. The username must be a valid email
     * because the verification link is mailed to it.
     */
    private CompletableFuture<OUser> registerAndVerifyUser(Request request, Response response, UserRegister register, UserInfo userInfo) throws RestException {
        OUser user = register.getUser();
        OUser existingUser = userAndRoles.getUserByName(user.getUsername());

        if (existingUser != null && !existingUser.isInactive())
            throw new Conflict("Username has already been taken.");

        if (!EmailValidator.getInstance().isValid(user.getUsername()))
            throw new BadRequest("Invalid email address");

        mailService.checkRateLimit(request);


        CompletableFuture<OObject> future;
        VerificationToken verificationToken;
        // Reusing the existing ref keeps the inactive account's id, so the update replaces that
        // record instead of creating a second user with the same name.
        if (existingUser != null) {
            setUserData(register, existingUser.getRef());
            // Comes after setUserData so the token is generated from the ref of the user with its
            // final id.
            verificationToken = getVerificationToken(user);
            setVerificationData(user, verificationToken.getNonce());

            // The overwrite runs as ROOT, not with the caller's user info.
            future = stage.update(request, response, user.getRef(), user, UserInfo.ROOT);
        } else {
            setUserData(register);
            verificationToken = getVerificationToken(user);
            setVerificationData(user, verificationToken.getNonce());

            future = stage.insert(request, response, user.getRef(), user, userInfo);
        }

        // The mail is started only after the write succeeds; the returned future completes with
        // the stored user once the mail hook has finished, and fails if the hook fails.
        return future.thenCompose(obj -> startVerification((OUser) obj, verificationToken.getToken()).thenApply(r -> (OUser) obj));
    }

    /**
     * The user stays inactive until verifyUser finds this nonce in a presented token.
     */
    private void setVerificationData(OUser user, String nonce) {
        user.setVerificationNonce(nonce);
        user.setInactive(true);
    }


    /**
     * Rejects client-chosen ids and callers without insert permission on the user bucket before
     * any lookup, so both paths, including re-registration of an inactive account, need that
     * permission. Verification is used only when enabled and the user carries no OAuth data.
     */
    public CompletableFuture<OUser> registerUser(Request request, Response response, UserRegister register, UserInfo userInfo) throws RestException {
        if (!register.getUser().getId().isNew())
            throw new BadRequest("Custom IDs for users are not allowed.");

        if (!schema.get(Bucket.USER).asClass().getAcl().hasInsertPermission(userInfo))
            throw new PermissionDenied("User insert permission are required to register a new User.");

        if (verificationConfig.isEnabled() && register.getUser().getOAuth() == null) {
            return registerAndVerifyUser(request, response, register, userInfo);
        } else {
            return registerNewUser(request, response, register, userInfo);
        }
    }

    private void setUserData(UserRegister register) throws BadRequest {
        setUserData(register, null);
    }

    /**
     * With a null existingUserRef a fresh id is resolved from the user's ref; otherwise the
     * existing id is kept. The user then gets read and write access to its own object, and the
     * username and password from the registration are applied through setUsernameAndPassword.
     */
    private void setUserData(UserRegister register, ObjectRef existingUserRef) throws BadRequest {
        OUser user = register.getUser();
        user.setId(existingUserRef == null ? oidResolverProvider.provide().resolve(user.getRef()).getId(): existingUserRef.getId());
        user.getAcl().getReadPermissions().allowUserAccess(user.getId(), true);
        user.getAcl().getWritePermissions().allowUserAccess(user.getId(), true);

        UserLogin userLogin = register.toUserLogin();
        setUsernameAndPassword(user, userLogin);
    }

    private VerificationToken getVerificationToken(OUser user) {
        return tokenService.generateVerificationToken(user.getRef());
    }

    private String getApiUrl() {
        String domain = config.domain();
        return (domain.matches("https?://.*") ? "" : "https://") + domain + config.apiBasePath();
    }

    /**
     * Runs the named code module with a signed identity of the user concerned, not of the
     * requester, and sends the mail data as content. A non-null result must carry a primitive 'to'
     * that is a valid email, or the future fails with BadRequest; a null result is passed on
     * unchanged.
     */
    private CompletableFuture<JsonObject> callBaqendModule(OUser user, Bucket codeModule, JsonObject data) {
        UserInfo userInfo = tokenService.createSignedUserInfo(user, false);
        NodeRequest<JsonObject> req = nodeService.newCodeRequest(JsonObject.class, CodeType.MODULE, codeModule, userInfo);
        req.content(data);

        return nodeService.send(req, JsonObject.class).thenCompose(response -> {
            JsonObject result = response.getEntity();
            if (result != null &&
                    (result.get("to") == null || !result.get("to").isJsonPrimitive() || !EmailValidator.getInstance().isValid(result.get("to").getAsString()))) {
                CompletableFuture<JsonObject> completableFuture = new CompletableFuture<>();
                completableFuture.completeExceptionally(new BadRequest("Invalid receiver email address."));
                return completableFuture;
            }
            return CompletableFuture.completedFuture(result);
        });
    }

    /**
     * Missing or non-primitive fromName, body and subject become empty strings, while 'to' is read
     * directly.
     */
    private void sendUserMail(String from, JsonObject data) {
        Mail mail = new MailBuilder()
                .from(from)
                .fromName(data.get("fromName") == null || !data.get("fromName").isJsonPrimitive() ? "" : data.get("fromName").getAsString())
                .htmlBody(data.get("body") == null || !data.get("body").isJsonPrimitive() ? "" : data.get("body").getAsString())
                .to(data.get("to").getAsString())
                .subject(data.get("subject") == null || !data.get("subject").isJsonPrimitive() ? "" : data.get("subject").getAsString())
                .build();

        mailService.send(mail);
    }

    /**
     * 'template' holds the configured body before placeholder substitution, next to the filled
     * body and link, so a code module receives both forms.
     */
    private JsonObject createUserMailData(String fromName, String body, String template, String link, String subject, String to) {
        JsonObject data = new JsonObject();
        data.addProperty("fromName", fromName);
        data.addProperty("body", body);
        data.addProperty("template", template);
        data.addProperty("link", link);
        data.addProperty("subject", subject);
        data.addProperty("to", to);

        return data;
    }

    /**
     * If a module with this name exists, its result replaces the data; otherwise the data goes
     * straight to sendUserMail. A null module result sends no mail but still completes the future
     * normally.
     */
    private CompletableFuture<Void> startUserMailHook(Bucket codeModule, OUser user, String from, JsonObject data) {
        CompletableFuture<JsonObject> future = CompletableFuture.completedFuture(data);
        if(nodeService.hasCode(CodeType.MODULE, codeModule)){
            future = future.thenCompose(d -> callBaqendModule(user, codeModule, d));
        }
        return future.thenCompose(d -> {
            if(d != null){
                sendUserMail(from, d);
            }
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Fills the verify link and the configured body and subject, then runs the 'user.register'
     * hook addressed to the username. With token t the link is the API URL, the user bucket path
     * and /verify?token=t; in the body {{app}} is replaced before {{link}}.
     */
    private CompletableFuture<Void> startVerification(OUser user, String token) {
            String link = VERIFY_URL.replace("{{url}}", getApiUrl());
            link = link.replace("{{token}}", token);


            String body = verificationConfig.getBody()
                    .replace("{{app}}", config.app())
                    .replace("{{link}}", link);

            String subject = verificationConfig.getSubject()
                    .replace("{{app}}", config.app());

            JsonObject data = createUserMailData(verificationConfig.getFromName(), body, verificationConfig.getBody(), link, subject, user.getUsername());
            return startUserMailHook(new Bucket("user.register", Bucket.BucketType.code), user, verificationConfig.getFrom(), data);
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) {
        this.verificationConfig = newConfiguration.getVerification();
        this.resetPasswordConfig = newConfiguration.getResetPassword();
        this.changeUsernameConfig = newConfiguration.getChangeUsername();
    }

    /**
     * An empty password is rejected with BadRequest. A new salt is generated on every call with a
     * password and the hash is computed from it; without one, password and salt are stored as
     * null.
     */
    public void setUsernameAndPassword(OUser userObj, UserLogin userLogin) throws BadRequest {
        String hashedPasswordAsB64 = null;
        String saltAsB64 = null;

        //If there is a password we generate a hash from it.
        // If the password is absent we are in OAuth Login, and the OAuth token is checked
        if (userLogin.getPassword() != null) {
            if (userLogin.getPassword().isEmpty())
                throw new BadRequest("Password is empty.");

            saltAsB64 = tokenService.generateSalt();
            hashedPasswordAsB64 = tokenService.generatePasswordHash(userLogin.getPassword(), saltAsB64);
        }
        userObj.setUsername(userLogin.getUsername());
        userObj.setPassword(hashedPasswordAsB64);
        // Called by registration, both password-change flows and therefore every credential
        // change, so revokedAt moves forward on each of them.
        this.resetRevokeAt(userObj);
        userObj.setSalt(saltAsB64);
    }

    /**
     * Set revokedAt attribute of the user object to a new timestamp truncated to seconds.
     *
     * @param userObj The user object whose revokedAt attribute should be set to the current time.
     *                The previous contents are discarded.
     */
    public void resetRevokeAt(OUser userObj) {
        //truncate nanoseconds
        final LocalDateTime now = LocalDateTime.now(Clock.systemUTC()).truncatedTo(ChronoUnit.SECONDS);
        userObj.setRevokedAt(now);
    }

    /**
     * Falls back to '/' when no redirect is configured.
     */
    public String getVerificationRedirectUrl() {
        return verificationConfig.getRedirectTo() == null ? "/" : verificationConfig.getRedirectTo();
    }

    /**
     * Falls back to the success redirect, and so to '/' when neither is set.
     */
    public String getFailedVerificationRedirectUrl() {
        return verificationConfig.getFailRedirectTo() == null ? getVerificationRedirectUrl() : verificationConfig.getFailRedirectTo();
    }

    /**
     * Accepts the token only if its nonce equals the one stored on its user; on success the user
     * is activated and the nonce set to empty, so replaying the same token fails. Nothing is
     * written here: newPasswordByToken, for one, stores the changed user via stage.update. Because
     * reset tokens pass through here as well, a password reset also activates an inactive account.
     */
    public OUser verifyUser(String token) throws BadCredentials, BadRequest {
        VerificationToken verificationToken = parseAndValidateToken(token);
        OUser user = getUserByToken(verificationToken);

        if (verifyUserWithToken(user, verificationToken)) {
            user.setInactive(false);
            user.setVerificationNonce("");
        } else {
            throw new BadCredentials("Illegal token.");
        }

        return user;
    }

    /**
     * A null or empty stored nonce never matches, so a user with no pending verification, reset or
     * username change rejects every token.
     */
    public boolean verifyUserWithToken(OUser user, VerificationToken token) {
        String userNonce = user.getVerificationNonce();
        String tokenNonce = token.getNonce();
        return !Strings.isNullOrEmpty(user.getVerificationNonce())
                && userNonce.equals(tokenNonce);
    }

    /**
     * Format errors from VerificationToken.parse become BadRequest with the parser's message; the
     * remaining checks are left to tokenService.validateVerificationToken.
     */
    public VerificationToken parseAndValidateToken(String token) throws BadRequest, BadCredentials {
        VerificationToken verificationToken;
        try {
            verificationToken = VerificationToken.parse(token);
        } catch (IllegalArgumentException e) {
            throw new BadRequest(e.getMessage());
        }
        tokenService.validateVerificationToken(verificationToken);
        return verificationToken;
    }

    /**
     * A missing user is reported as BadRequest, not NotFound.
     */
    public OUser getUserByToken(VerificationToken token) throws BadRequest {
        OUser user = userAndRoles.getUser(token.getUserRef());
        if (user == null)
            throw new BadRequest("User not found.");
        return user;
    }

    /**
     * A non-empty token selects the reset-link flow, which needs no logged-in user; otherwise the
     * caller must be allowed to change the named user's password.
     */
    public CompletableFuture<OObject> newPassword(Request request, Response response, UserNewPassword newPassword, UserInfo currentUser) throws BadCredentials, PermissionDenied, BadRequest {
        if (!Strings.isNullOrEmpty(newPassword.getToken()))
            return newPasswordByToken(request, response, newPassword);
        else
            return newPasswordByUsername(request, response, newPassword, currentUser);
    }

    /**
     * Follows resetPassword: the mailed token identifies the user, verifyUser clears its nonce,
     * and the new credentials are written as ROOT. The response then gets a fresh authorization
     * token for that user.
     */
    private CompletableFuture<OObject> newPasswordByToken(Request request, Response response, UserNewPassword newPassword) throws BadCredentials, BadRequest {
        OUser user = verifyUser(newPassword.getToken());
        setUsernameAndPassword(user, new UserLogin(user.getUsername(), newPassword.getNewPassword()));
        return stage.update(request, response, user.getVersionedRef(), user, UserInfo.ROOT)
                .thenApply(o -> {
                    tokenService.generateAndSetAuthorizationToken((OUser) o, false, response);
                    return o;
                });
    }

    /**
     * Anonymous callers are refused unless they are a node; a caller with node permission may
     * change any user's password, anyone else only their own.
     */
    private CompletableFuture<OObject> newPasswordByUsername(Request request, Response response, UserNewPassword newPassword, UserInfo currentUser) throws BadCredentials, PermissionDenied, BadRequest {
        if (currentUser.isAnonymous()
                && !currentUser.isNode())
            throw new PermissionDenied();

        OUser userObj = userAndRoles.getUserByName(newPassword.getUsername());

        if (userObj == null) {
            throw new BadRequest("User not found.");
        }

        if (!Permission.NODE.hasPermission(currentUser)
                && !currentUser.getUser().equals(userObj.getRef())) {
            throw new PermissionDenied();
        }

        // Only a change of one's own password needs the old one; a node changing another user sets
        // the new password without it.
        final boolean isUserSelf = currentUser.getUser().equals(userObj.getRef());
        if (isUserSelf) {
            // user changes own password, with or without social login
            // check stored password hash
            if (userObj.getPassword() == null) {
                // user has not used username/password login
                // so old password must be empty
                if (!newPassword.getPassword().isEmpty()) {
                    throw new BadRequest("Password must not be empty.");
                }
            } else {
                // if user does not use social login
                // we must verify current password
                tokenService.validateUser(newPassword.getPassword(), userObj);
            }
        }

        setUsernameAndPassword(userObj, newPassword.toNewUserLogin());
        // Written with the caller's rights; only when the caller changed its own password is a new
        // authorization token set on the response.
        return stage.update(request, response, userObj.getVersionedRef(), userObj, currentUser)
                .thenApply(o -> {
                    if (currentUser.getUserId().equals(o.getId())) {
                        tokenService.generateAndSetAuthorizationToken((OUser) o, false, response);
                    }
                    return o;
                });
    }

    /**
     * Requires verification to be enabled, because the new name is only stored as a temporary
     * username and confirmed by mail. Permission rules match newPasswordByUsername, except that a
     * non-node changing someone else gets BadRequest.
     */
    public CompletableFuture<Void> changeUsername(UserChangeUsername changeUsername, UserInfo currentUser, Request request, Response response) throws BadCredentials, PermissionDenied, BadRequest, NotFound {
        if (!verificationConfig.isEnabled()) {
            throw new BadRequest("Email verification not enabled.");
        }

        if (currentUser.isAnonymous() && !currentUser.isNode()) {
            throw new PermissionDenied();
        }

        OUser userObj = userAndRoles.getUserByName(changeUsername.getUsername());

        if (userObj == null)
            throw new NotFound("User not found.");

        if (!Permission.NODE.hasPermission(currentUser)
                && !currentUser.getUser().equals(userObj.getRef())) {
            throw new BadRequest("User has not the necessary permissions.");

        }

        // A self-change must actually change the name and prove the current password, or give an
        // empty one when no hash is stored.
        if (currentUser.getUser().equals(userObj.getRef())) {
            if (changeUsername.getNewUsername().equals(userObj.getUsername())) {
                throw new BadRequest("Username not changed.");
            } else if (userObj.getPassword() == null) {
                // user has not used username/password login
                // so old password must be empty
                if (!changeUsername.getPassword().isEmpty()) {
                    throw new BadRequest("Password is empty.");
                }
            } else {
                tokenService.validateUser(changeUsername.getPassword(), userObj);
            }
        } else {
            // when a node changes another user, a provided password is validated
            if (changeUsername.getPassword() != null && !changeUsername.getPassword().isEmpty()) {
                // A node acting on another user has a password checked only when one is supplied.
                tokenService.validateUser(changeUsername.getPassword(), userObj);
            }
        }

        return verifyAndChangeUsername(request, response, changeUsername.getNewUsername(), userObj, currentUser);
    }

    /**
     * The temporary name is set only on the in-memory object, so the rate limit and email check
     * can still throw before anything is written. The user is then stored with the caller's rights
     * and the link is mailed to the new address.
     */
    private CompletableFuture<Void> verifyAndChangeUsername(Request request, Response response, String username, OUser userObj, UserInfo currentUser) throws PermissionDenied, BadRequest {
        userObj.setTempUsername(username);

        mailService.checkRateLimit(request);

        if (!EmailValidator.getInstance().isValid(username)) {
            throw new BadRequest("Invalid username. Email required.");
        }

        VerificationToken token = getVerificationToken(userObj);
        // Overwrites any pending nonce, so an earlier unused verification or reset link for this
        // account stops matching.
        userObj.setVerificationNonce(token.getNonce());

        return stage.update(request, response, userObj.getVersionedRef(), userObj, currentUser)
                .thenCompose(obj -> startUsernameVerification(userObj, token.getToken()));
    }

    /**
     * Same steps as startVerification, but with the change-username templates, the verifyUsername
     * endpoint, the 'user.changeUsername' hook and the temporary username as recipient.
     */
    private CompletableFuture<Void> startUsernameVerification(OUser user, String token) {
        String link = USERNAME_VERIFY_URL.replace("{{url}}", getApiUrl());
        link = link.replace("{{token}}", token);


        String body =  changeUsernameConfig.getBody()
                        .replace("{{app}}", config.app())
                        .replace("{{link}}", link);

        String subject =  changeUsernameConfig.getSubject()
                        .replace("{{app}}", config.app());

        JsonObject data = createUserMailData(changeUsernameConfig.getFromName(), body, changeUsernameConfig.getBody(), link, subject, user.getTempUsername());
        return startUserMailHook(new Bucket("user.changeUsername", Bucket.BucketType.code), user, changeUsernameConfig.getFrom(), data);
    }

    /**
     * Falls back to the success redirect, then to '/'.
     */
    public String getFailedUsernameVerificationRedirectUrl() {
        return changeUsernameConfig.getFailRedirectTo() == null ? getUsernameVerificationRedirectUrl() : changeUsernameConfig.getFailRedirectTo();
    }

    public String getUsernameVerificationRedirectUrl() {
        return changeUsernameConfig.getRedirectTo() == null ? "/" : changeUsernameConfig.getRedirectTo();
    }

    /**
     * Get the user object that corresponds to the credentials in the provided login.
     *
     * @param userLogin The login containing username and password for the user to load and validate.
     * @return The user object matching the provided login.
     */
    public OUser loginUser(UserLogin userLogin) throws RestException {
        return tokenService.getUserByLogin(userLogin);
    }

    /**
     * Gets the user object from the specified social login account id, if present.
     *
     * @param provider the social login provider
     * @param providerID external id from social network
     * @return the user, or null if no social login account id is found.
     */
    public OUser getUserByOAuth(String provider, String providerID) {
        return userAndRoles.getUserByOAuth(provider, providerID);
    }

    /**
     * Checks run in order: rate limit, a configured reset link, a valid email, an existing user.
     * Only then is a nonce stored, as ROOT since no caller identity is taken, and the reset mail
     * sent. The password stays unchanged until newPassword is called with the mailed token.
     */
    public CompletableFuture<Void> resetPassword(String username, Request request, Response response) throws BadRequest, NotFound, PermissionDenied {
        mailService.checkRateLimit(request);

        if(Strings.isNullOrEmpty(resetPasswordConfig.getLink())){
            throw new BadRequest("Verification link has not been configured.");
        }

        if(!EmailValidator.getInstance().isValid(username)){
            throw new BadRequest("Invalid email address.");
        }

        OUser user = userAndRoles.getUserByName(username);

        if(user == null){
            throw new NotFound("User not found.");
        }

        VerificationToken token = getVerificationToken(user);
        // Replaces any pending nonce, so older verification or username-change links for this
        // account no longer match.
        user.setVerificationNonce(token.getNonce());

        return stage.update(request, response, user.getRef(), user, UserInfo.ROOT)
                    .thenCompose(obj -> startReset(user, token.getToken()));
    }

    /**
     * A {{token}} placeholder in the configured link is replaced; otherwise bq-token is appended
     * with '&' if the link already has a '?' and with '?' if not. E.g. /reset becomes
     * /reset?bq-token=t and /reset?lang=de becomes /reset?lang=de&bq-token=t. Unlike the other
     * flows, the link is not built from the API URL.
     */
    private CompletableFuture<Void> startReset(OUser user, String token) {
        String link = resetPasswordConfig.getLink();
        if(link.contains("{{token}}")){
            link = link.replace("{{token}}", token);
        } else {
            String tokenParam = RESET_TOKEN + "=" + token;
            link += link.contains("?") ? "&" + tokenParam : "?" + tokenParam;
        }

        String body = resetPasswordConfig.getBody()
                        .replace("{{app}}", config.app())
                        .replace("{{link}}", link);

        String subject = resetPasswordConfig.getSubject()
                        .replace("{{app}}", config.app());


        JsonObject data = createUserMailData(resetPasswordConfig.getFromName(), body, resetPasswordConfig.getBody(), link, subject, user.getUsername());
        return startUserMailHook(new Bucket("user.resetPassword", Bucket.BucketType.code), user, resetPasswordConfig.getFrom(), data);
    }
}
