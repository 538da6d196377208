/*
 * Issues, reads and renews signed session tokens for HTTP requests, and hashes passwords with
 * PBKDF2. configure must run before any token or hash call, because it builds the TokenGenerator
 * and stores the token settings those calls read. The lifetimes start at defaults and are swapped
 * in whole by commitConfigurationUpdate. getSignedUserInfo resolves the caller from the request
 * and caches the result as a request attribute; getAndRenewUserInfo, loadUser and renewShortLife
 * build on it to re-sign tokens whose short life has passed. Global tokens travel both as an
 * HttpOnly cookie and as a response header, and failures on a global token clear that cookie.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.common.typesystem.VerificationToken;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Nullable;
import info.quavilor.util.ResourceTokenGenerator;
import info.quavilor.util.TokenGenerator;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.martijndwars.webpush.Utils;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.StringUtil;

public class TokenService extends Service {

	public static int MAX_PASSWORD_LENGTH = 160;
	/**
	 * Request attribute key under which the resolved SignedUserInfo is cached, so later lookups in
	 * the same request skip parsing and verification.
	 */
	private final static String USER_INFO = TokenService.class.getName();
	private static final Base64.Encoder b64Encoder = Base64.getEncoder();
	private static final Base64.Decoder b64Decoder = Base64.getDecoder();
	/**
	 * Factories are created lazily per thread in generatePasswordHash rather than shared across
	 * request threads.
	 */
	private final ThreadLocal<SecretKeyFactory> pbkdf2SkfThreadLocal = new ThreadLocal<>();
	private final UserAndRoles userAndRoles;
	private QuavilorConfiguration.TokenConfig tokenConfig;
	/**
	 * Defaults in seconds: 300 is 5 minutes, 2592000 is 30 days, 86400 is 1 day. Volatile so
	 * request threads see values replaced by commitConfigurationUpdate without locking.
	 */
	private volatile Duration shortLifetime = Duration.ofSeconds(300);
	private volatile Duration longLifetime = Duration.ofSeconds(2592000);
	private volatile Duration adminLongLifetime = Duration.ofSeconds(86400);
	private volatile Duration verificationLifetime = Duration.ofSeconds(86400);
	private volatile Duration resourceLifetime = Duration.ofSeconds(86400);
	private TokenGenerator tokenGenerator;
	private boolean rootIsDisabled;

	@Inject
	public TokenService(@Nullable UserAndRoles userAndRoles) {
		super();
		this.userAndRoles = userAndRoles;
	}

	@Override
	public synchronized void configure(QuavilorConfiguration configuration) throws Exception {
		tokenConfig = configuration.token();
		// The generator's key material is the configured secret with the app name appended.
		tokenGenerator = new TokenGenerator(tokenConfig.hmacAlgorithm(), configuration.secret() + configuration.app());
		rootIsDisabled = configuration.disableRoot();
	}

	public SignedUserInfo createSignedUserInfo(OUser user, boolean isGlobal) {
		return createSignedUserInfo(isGlobal, user.getId(), createRoles(user));
	}

	public SignedUserInfo createSignedUserInfo(UserInfo userInfo) {
		return createSignedUserInfo(false, userInfo.getUserId(), userInfo.getRoleIds());
	}

	/**
	 * Creation is truncated to whole seconds; with the default 300s, a call at 12:00:00.7 gives
	 * creation 12:00:00 and a short-life end near 12:05:00, which getShortLifeEnd computes from
	 * its own clock reading.
	 */
	public SignedUserInfo createSignedUserInfo(boolean global, ObjectId userId, ObjectId... roleIds) {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		Instant shortLifeEnd = getShortLifeEnd();

		String token = generateToken(userId, roleIds, now, shortLifeEnd);

		return new SignedUserInfo(token, now, shortLifeEnd, userId, roleIds, global, SignedUserInfo.TokenType.USER);
	}

	public SignedUserInfo createNodeUserInfo(UserInfo userInfo) {
		return enhanceUserInfo(userInfo, ObjectRef.NODE);
	}

	public SignedUserInfo createAnonymousNodeUserInfo() {

		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		// The short life is pushed 1825 days ahead, and creation comes from
		// generatePerpetualUserToken.
		Instant shortLifeEnd = now.plus(5 * 365, ChronoUnit.DAYS);

		return generatePerpetualUserToken(ObjectRef.ANONYMOUS.getId(), new ObjectId[]{ObjectRef.NODE.getId()}, shortLifeEnd);

	}

	private SignedUserInfo enhanceUserInfo(UserInfo userInfo, ObjectRef role) {
		ObjectId[] roles = userInfo.getRoleIds();
		// copyOf makes a new, longer array, so the caller's role array is not changed; [A, B]
		// becomes [A, B, role].
		roles = Arrays.copyOf(roles, roles.length + 1);
		roles[roles.length - 1] = role.getId();

		return createSignedUserInfo(false, userInfo.getUserId(), roles);
	}

	public String generateToken(ObjectId userId, ObjectId[] roleIds, Instant creation, Instant shortLifeEnd) {
		return tokenGenerator.generateToken(userId, roleIds, creation, shortLifeEnd);
	}

	public String generatePasswordHash(String password, String saltAsB64) throws BadRequest {
		// The length is checked before any decoding or key derivation work is done.
		if (password.length() > MAX_PASSWORD_LENGTH) {
			throw new BadRequest("Password to long");
		}

		byte[] salt = b64Decoder.decode(saltAsB64);

		// The key length is given in bits, so a configured length of 32 bytes requests 256 bits.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, tokenConfig.pbkdf2Iterations(), tokenConfig.pbkdf2ByteLength() * 8);

		SecretKeyFactory pbkdf2Skf = pbkdf2SkfThreadLocal.get();
		if (pbkdf2Skf == null) {
			try {

				pbkdf2Skf = SecretKeyFactory.getInstance(tokenConfig.pbkdf2Algorithm());
				pbkdf2SkfThreadLocal.set(pbkdf2Skf);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException();
			}
		}

		byte[] hash;
		try {
			hash = pbkdf2Skf.generateSecret(spec).getEncoded();
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException();
		}

		return b64Encoder.encodeToString(hash);
	}

	public String generateSalt() {
		SecureRandom random = new SecureRandom();

		// The salt has the same byte length as the configured hash output.
		byte[] salt = new byte[tokenConfig.pbkdf2ByteLength()];

		random.nextBytes(salt);

		return b64Encoder.encodeToString(salt);
	}

	@Override
	public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
		// The runtime values are in seconds and are converted to Durations here.
		shortLifetime = Duration.ofSeconds(newConfiguration.getToken().getShortLifetime());
		longLifetime = Duration.ofSeconds(newConfiguration.getToken().getLongLifetime());

		adminLongLifetime = Duration.ofSeconds(newConfiguration.getToken().getAdminLongLifetime());
		verificationLifetime = Duration.ofSeconds(newConfiguration.getToken().getVerificationLifetime());
		resourceLifetime = Duration.ofSeconds(newConfiguration.getToken().getResourceLifetime());
	}

	public SignedUserInfo getSignedUserInfo(HttpServletRequest request, HttpServletResponse response)
			throws BadCredentials, BadRequest, Unauthorized {

		// Sources are tried in a fixed order until one yields a token: the "BAT " Authorization
		// header, the BAT cookie, the BAT query parameter as a resource token, and finally HTTP
		// Basic credentials.
		SignedUserInfo userInfo = (SignedUserInfo) request.getAttribute(USER_INFO);
		try {
			if (userInfo == null) {
				String auth = getTokenByHeader(request);
				if (auth != null) {
					// substring(4) strips the "BAT " prefix that getTokenByHeader guarantees.
					// Header tokens are parsed as non-global, while cookie tokens are parsed as
					// global.
					userInfo = parseToken(auth.substring(4), false, SignedUserInfo.TokenType.USER);
					tokenGenerator.verifyLongLife(userInfo, getLongLifetime(userInfo));
				}
			}

			if (userInfo == null) {
				String auth = getTokenByCookie(request);
				if (auth != null) {
					userInfo = parseToken(auth, true, SignedUserInfo.TokenType.USER);
					tokenGenerator.verifyLongLife(userInfo, getLongLifetime(userInfo));
				}
			}

			if (userInfo == null) {
				String resourceToken = request.getParameter("BAT");

				if (!Strings.isNullOrEmpty(resourceToken)) {
					userInfo = parseToken(resourceToken, false, SignedUserInfo.TokenType.RESOURCE);
					// A resource token is only accepted for the URI it was signed against.
					verifyResourceToken(request.getRequestURI(), userInfo);
				}

			}

			if (userInfo == null) {
				UserLogin userLogin = getBasicAuthenticationUserLogin(request);
				if (userLogin != null) {
					try {
						OUser user = getUserByLogin(userLogin);
						// Basic credentials log the user in on the spot and put a fresh token on
						// the response.
						userInfo = generateAndSetAuthorizationToken(user, userLogin.isGlobal(), response);
					} catch (PermissionDenied | BadRequest error) {
						// A failed login becomes a 401 with a Basic challenge, so the client can
						// ask again for credentials.
						response.setHeader("WWW-Authenticate", "Basic realm=\"www\", charset=\"UTF-8\"");
						throw new Unauthorized("Your credentials are incorrect.");
					}
				}

			}


		} catch (BadCredentials e) {
			// userInfo is non-null here only when parsing worked but verification failed. A global
			// one came from the cookie, so that cookie is cleared. A BadRequest from parsing is
			// not caught and passes straight through.
			if (userInfo != null && userInfo.isGlobal()) {
				this.removeCookie(response);
			}
			throw e;
		}

		// Setting a null value removes the attribute under the Servlet API, so an unauthenticated
		// request is rescanned on each call.
		request.setAttribute(USER_INFO, userInfo);
		return userInfo;
	}

	public UserInfo getAndRenewUserInfo(HttpServletRequest request, HttpServletResponse response) throws BadCredentials, BadRequest, Unauthorized {
		SignedUserInfo userInfo = getSignedUserInfo(request, response);

		// Only expired, non-anonymous tokens are renewed, and the renewed info replaces the cached
		// attribute.
		if (userInfo != null && userInfo.isShortLifeExpired() && !userInfo.isAnonymous()) {
			UserResult userResult = renewShortLife(userInfo, response);
			userInfo = userResult.getSignedUserInfo();
			request.setAttribute(USER_INFO, userInfo);
		}

		return (userInfo == null) ? UserInfo.ANONYMOUS : userInfo;
	}

	public SignedUserInfo getSignedUserInfo(String token) throws BadRequest, BadCredentials {
		SignedUserInfo userInfo = parseToken(token, false, SignedUserInfo.TokenType.USER);
		tokenGenerator.verifyLongLife(userInfo, getLongLifetime(userInfo));
		return userInfo;
	}

	public String getTokenByCookie(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				// The first cookie named BAT wins.
				if (cookie.getName().equals("BAT")) {
					return cookie.getValue();
				}
			}
		}

		return null;
	}

	public String getTokenByHeader(HttpServletRequest request) {
		String auth = Strings.emptyToNull(request.getHeader(HttpHeader.AUTHORIZATION.asString()));

		// The prefix check is case-sensitive, and the value is returned with the prefix still on
		// it.
		if (auth == null || !auth.startsWith("BAT ")) {
			return null;
		} else {
			return auth;
		}

	}

	public UserLogin getBasicAuthenticationUserLogin(HttpServletRequest request) {
		try {
			String auth = Strings.emptyToNull(request.getHeader(HttpHeader.AUTHORIZATION.asString()));
			final String basic = "Basic ";
			if (auth == null || !auth.startsWith(basic)) {
				return null;
			} else {
				// The credentials are split at the first colon only, so "alice:a:b" gives user
				// "alice" and password "a:b". Any decoding failure returns null and counts as no
				// credentials.
				String credentialString = new String(Utils.base64Decode(auth.substring(basic.length())), StandardCharsets.UTF_8);
				String[] parts = credentialString.split(":", 2);

				if (parts.length < 2) {
					return null;
				}

				return new UserLogin(parts[0], parts[1], true);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public OUser getUserByLogin(UserLogin userLogin) throws BadRequest, PermissionDenied {
		OUser userObj = userAndRoles.getUserByName(userLogin.getUsername());

		validateUser(userLogin.getPassword(), userObj);
		return userObj;
	}

	public void validateUser(String password, OUser userObj) throws BadRequest, PermissionDenied {
		// An unknown user and a wrong password give the same message. The root and inactive checks
		// run only after the password matches.
		if (userObj == null || !isPasswordValid(password, userObj.getSalt(), userObj.getPassword())) {
			throw new BadRequest("User name or password is incorrect.");
		} else {
			if (rootIsDisabled && userObj.getRef().equals(ObjectRef.ROOT)) {
				throw new BadRequest("Root login is disabled.");
			}

			if (userObj.isInactive()) {
				throw new PermissionDenied("User is inactive.");
			}
		}
	}

	private boolean isPasswordValid(String password, String saltAsB64, String hashAsB64) throws BadRequest {
		// Blank inputs count as a mismatch instead of being hashed.
		if (StringUtil.isBlank(password) || StringUtil.isBlank(saltAsB64) || StringUtil.isBlank(hashAsB64)) {
			return false;
		} else {
			return hashAsB64.equals(generatePasswordHash(password, saltAsB64));
		}

	}

	/**
	 * The token's issue time is derived as shortLife minus the current shortLifetime. With 300s
	 * and a short-life end of 12:05:00, that is 12:00:00, and a revocation at 12:01:00 rejects it.
	 * Creation is kept, so the long-life limit still counts from the first login, while roles are
	 * read again from the user.
	 */
	private SignedUserInfo renewUserInfo(SignedUserInfo userInfo, OUser userObj) throws BadRequest, BadCredentials {
		Instant revokedAt = userObj.getRevokedAt().toInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		if (revokedAt.isAfter(userInfo.getCreation()) || revokedAt.isAfter(userInfo.getShortLife().minus(shortLifetime))) {
			throw new BadCredentials("Token has been revoked since last login.");
		} else {
			ObjectId[] roleIds = createRoles(userObj);
			Instant newShortLife = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(shortLifetime);
			String token = generateToken(userInfo.getUserId(), roleIds, userInfo.getCreation(), newShortLife);

			return new SignedUserInfo(token, userInfo.getCreation(), newShortLife, userInfo.getUserId(), roleIds, userInfo.isGlobal(), userInfo.getType());
		}

	}

	public SignedUserInfo generateAndSetAuthorizationToken(OUser userObj, Boolean isGlobal, HttpServletResponse response) {
		SignedUserInfo userInfo = createSignedUserInfo(userObj, isGlobal);
		setAuthorizationToken(response, userInfo);
		return userInfo;
	}

	/**
	 * Returns null when no token is present. Resource tokens are not renewed, and they yield a
	 * result only if their user still exists.
	 */
	public UserResult loadUser(HttpServletRequest request, HttpServletResponse response) throws BadRequest, BadCredentials, Unauthorized {
		UserResult userResult = null;
		SignedUserInfo userInfo = getSignedUserInfo(request, response);

		if (userInfo != null) {
			if (!userInfo.isResource()) {
				userResult = renewShortLife(userInfo, response);
			} else {
				OUser userObj = userAndRoles.getUser(userInfo.getUser());
				if (userObj != null) {
					userResult = new UserResult(userObj, userInfo);
				}
			}

		}

		return userResult;
	}

	public UserResult renewShortLife(SignedUserInfo userInfo, HttpServletResponse response) throws BadCredentials, BadRequest {
		OUser userObj = userAndRoles.getUser(userInfo.getUser());

		if (userObj != null) {
			// Read from the incoming token before renewal replaces it. createNodeUserInfo then
			// appends the NODE role and signs a new non-global token with a fresh creation time.
			boolean isNode = userInfo.isNode();
			try {
				userInfo = renewUserInfo(userInfo, userObj);
			} catch (BadCredentials | BadRequest e) {
				if (userInfo.isGlobal()) {
					this.removeCookie(response);
				}
				throw e;
			}

			if (isNode) {
				userInfo = createNodeUserInfo(userInfo);
			}

			if (!userInfo.isResource()) {
				setAuthorizationToken(response, userInfo);
			}

			return new UserResult(userObj, userInfo);

		}

		// Reached only when the user no longer exists, and the cookie is cleared for global
		// tokens.
		if (userInfo.isGlobal()) {
			this.removeCookie(response);
		}
		throw new BadCredentials("Cannot find user " + userInfo.getUserId());

	}

	public SignedUserInfo renewUserInfo(SignedUserInfo userInfo) throws BadCredentials, BadRequest {
		OUser userObj = userAndRoles.getUser(userInfo.getUser());

		if (userObj != null) {
			return renewUserInfo(userInfo, userObj);
		}

		throw new BadCredentials("Cannot find user  " + userInfo.getUserId());
	}

	public void setAuthorizationToken(HttpServletResponse response, SignedUserInfo userInfo) {
		// Resource tokens are never written back. The cookie's maxAge follows longLifetime, for
		// example 2592000 seconds for 30 days, and the header is always set.
		if (!userInfo.isResource()) {
			if (userInfo.isGlobal()) {
				setCookie(response, userInfo, (int) longLifetime.getSeconds());
			}

			setHeader(response, userInfo);
		}

	}

	private void setCookie(HttpServletResponse response, SignedUserInfo userInfo, int maxAge) {
		// A null userInfo gives an empty value, and removeCookie pairs it with maxAge 0. Path "/"
		// matches the cookie being replaced.
		Cookie cookie = new Cookie("BAT", userInfo == null ? null : userInfo.getToken());
		cookie.setMaxAge(maxAge);
		cookie.setPath("/");
		cookie.setHttpOnly(true);

		response.setHeader(QuavilorHttpHeader.P3P.toString(), "CP=\"This is not a P3P policy!\"");

		response.addCookie(cookie);
	}

	public void removeCookie(HttpServletResponse response) {
		setCookie(response, null, 0);
	}

	private void setHeader(HttpServletResponse response, SignedUserInfo userInfo) {
		response.setHeader(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString(), userInfo.getToken());
	}

	private SignedUserInfo parseToken(String b64SignedToken, boolean global, SignedUserInfo.TokenType type) throws BadRequest {
		try {
			// Any parse failure is reported the same way as a BadRequest.
			return SignedUserInfo.parse(b64SignedToken, global, type);
		} catch (Exception e) {
			throw new BadRequest("Illegal token.");
		}
	}

	private ObjectId[] createRoles(OUser userObj) {
		Collection<ObjectRef> roleObjects = userAndRoles.getRolesByUser(userObj.getVersionedRef());

		// Root always ends up with ADMIN, and every user gets LOGGED_IN appended to the roles from
		// the store.
		if (userObj.getRef().equals(ObjectRef.ROOT) && !roleObjects.contains(ObjectRef.ADMIN)) {
			roleObjects.add(ObjectRef.ADMIN);
		}

		roleObjects.add(ObjectRef.LOGGED_IN);

		return roleObjects.stream().map(ObjectRef::getId).toArray(ObjectId[]::new);
	}

	public void verifyShortLife(SignedUserInfo userInfo) throws BadCredentials {
		tokenGenerator.verifyShortLife(userInfo);
	}

	public VerificationToken generateVerificationToken(ObjectRef userRef) {
		return tokenGenerator.createVerificationToken(userRef);
	}

	public void validateVerificationToken(VerificationToken token) throws BadCredentials {
		tokenGenerator.validateVerificationToken(token, verificationLifetime);
	}

	public void verifyResourceToken(String resource, SignedUserInfo userInfo) throws BadRequest, BadCredentials {
		// Rejects any non-resource token before the lifetime and signature checks.
		if (!userInfo.isResource()) {
			throw new BadRequest("Illegal token");
		}

		verifyResourceLifetime(userInfo);

		// The MAC is keyed from the token regenerated for this userInfo, and the signed input is
		// the request URI followed by the token string.
		Mac mac = ResourceTokenGenerator.getResourceMac(tokenConfig.hmacAlgorithm(), tokenGenerator.generateToken(userInfo));
		tokenGenerator.verifySignature(resource + userInfo.getToken(), mac);
	}

	public SignedUserInfo generatePerpetualUserToken(OUser user) {
		return generatePerpetualUserToken(user.getId(), createRoles(user), getShortLifeEnd());
	}

	private SignedUserInfo generatePerpetualUserToken(ObjectId userId, ObjectId[] roles, Instant shortLifeEnd) {
		// Creation is fixed at Integer.MAX_VALUE epoch seconds, 2147483647, and renewUserInfo
		// carries it over unchanged.
		Instant endOfTheWorld = Instant.ofEpochSecond(Integer.MAX_VALUE);

		String token = tokenGenerator.generateToken(userId, roles, endOfTheWorld, shortLifeEnd);

		return new SignedUserInfo(token, endOfTheWorld, shortLifeEnd, userId, roles, false, SignedUserInfo.TokenType.USER);

	}

	private void verifyResourceLifetime(SignedUserInfo userInfo) throws BadCredentials {
		Instant now = Instant.now();
		// Expires once either window is past. With a short-life end of 12:05:00 and a
		// resourceLifetime of one day, the token is accepted until 12:05:00 the next day, provided
		// creation plus long life has not passed.
		if (userInfo.getShortLife().plus(resourceLifetime).isBefore(now) || userInfo.getCreation().plus(getLongLifetime(userInfo)).isBefore(now)) {
			throw new BadCredentials("UserInfo is expired.");
		}
	}

	private Duration getLongLifetime(UserInfo userInfo) {
		Duration longLife = longLifetime;
		// Admins get the smaller of the two durations. With 30 days general and 1 day admin,
		// admins get 1 day; with 60 days admin, they keep 30.
		if (userInfo.isAdmin() && adminLongLifetime.minus(longLife).isNegative()) {
			longLife = adminLongLifetime;
		}
		return longLife;
	}

	private Instant getShortLifeEnd() {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		return now.plus(shortLifetime);
	}

}
