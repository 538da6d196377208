/*
 * Holds the application's runtime settings as a tree of nested, mutable sections, each extending
 * ConfigurationSection, with a RuntimeConfiguration at the root. The settings cover token
 * lifetimes, templated e-mail messages, per-provider OAuth credentials, push-messaging keys,
 * caching TTLs, a domain allow-list, a deactivation flag, SpeedKitConfig origin settings and a
 * notification target. Instances come from the static parse/fromJson factories, from the two
 * constructors, or from copy(), which serializes and re-parses the whole tree. Every section
 * object is created eagerly by a field initializer, so a fresh root never has a null section.
 * Section getters return the live objects, so a setter called on one changes that root for all
 * holders.
 */
package info.quavilor.config;

import com.google.gson.JsonElement;

import info.quavilor.common.sample.RuntimeConfigurationSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Version;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.tika.mime.MediaType;

@Sample(RuntimeConfigurationSample.class)
public class RuntimeConfiguration extends ConfigurationSection {

    /**
     * Created eagerly like every other section; its accessor, notification(), sits at the end of
     * the class.
     */
    private Notification notification = new Notification();

    /**
     * Builds the whole tree from JSON text through the inherited gson instance; because a no-arg
     * constructor exists, field initializers run first and only keys present in the JSON overwrite
     * those defaults.
     */
    public static RuntimeConfiguration parse(String json) {
        return gson.fromJson(json, RuntimeConfiguration.class);
    }

    /**
     * Same as parse, but starts from an already parsed JsonElement, which lets copy() and callers
     * holding a JSON tree skip the text step.
     */
    public static RuntimeConfiguration fromJson(JsonElement element) {
        return gson.fromJson(element, RuntimeConfiguration.class);
    }

    /**
     * Leaves revision null; all sections still get their declared defaults from the field
     * initializers.
     */
    public RuntimeConfiguration() { }

    /**
     * Sets only the revision; every section keeps its defaults until a caller or a parse
     * overwrites it.
     */
    public RuntimeConfiguration(Version revision) {
        this.revision = revision;
    }

    /**
     * Produces a deep copy by serializing with the inherited toJson and parsing the result again,
     * so the copy is built from new section objects and edits to it do not reach this instance;
     * any value the JSON form omits comes back as its declared default.
     */
    public RuntimeConfiguration copy() {
        return fromJson(toJson());
    }

    public Version getRevision() {
        return revision;
    }

    /**
     * Public and mutable, so it can be read or replaced directly as well as through getRevision;
     * it is null unless set by the constructor, a parse or a direct write.
     */
    public Version revision;

    /**
     * Each setter in this section stores its value as given, with no range check, so zero or
     * negative lifetimes pass through unchanged.
     */
    protected TokenConfig token = new TokenConfig();

    public TokenConfig getToken() {
        return token;
    }

    /**
     * Lifetime values for the kinds of token, each an int with a public constant that doubles as
     * the field default.
     */
    public static class TokenConfig extends ConfigurationSection {

        /**
         * Evaluates to 60 × 60 × 24 × 30 = 2,592,000, thirty days when counted in seconds;
         * computed in int without overflow.
         */
        public static final int LONG_LIFETIME = 60 * 60 * 24 * 30;
        /**
         * 300 is five minutes in the same unit, far shorter than the long lifetime.
         */
        public static final int SHORT_LIFETIME = 300;
        /**
         * 86,400 is 60 × 60 × 24, one day in seconds, and the verification and resource constants
         * below share that value.
         */
        public static final int ADMIN_LONG_LIFETIME = 86400;
        public static final int VERIFICATION_LIFETIME = 86400;

        public static final int RESOURCE_LIFETIME = 86400;

        /**
         * Defaults copy the constants above, so changing a constant changes the default for new
         * and newly parsed objects only, not for instances already built.
         */
        protected int longLifetime = LONG_LIFETIME;
        protected int shortLifetime = SHORT_LIFETIME;
        protected int adminLongLifetime = ADMIN_LONG_LIFETIME;
        protected int verificationLifetime = VERIFICATION_LIFETIME;
        protected int resourceLifetime = RESOURCE_LIFETIME;

        public int getLongLifetime() {
            return longLifetime;
        }

        public void setLongLifetime(int longLifetime) {
            this.longLifetime = longLifetime;
        }

        public int getShortLifetime() {
            return shortLifetime;
        }

        public void setShortLifetime(int shortLifetime) {
            this.shortLifetime = shortLifetime;
        }

        public int getAdminLongLifetime() {
            return adminLongLifetime;
        }

        public void setAdminLongLifetime(int adminLongLifetime) {
            this.adminLongLifetime = adminLongLifetime;
        }

        public int getVerificationLifetime() {
            return verificationLifetime;
        }

        public void setVerificationLifetime(int verificationLifetime) {
            this.verificationLifetime = verificationLifetime;
        }

        public int getResourceLifetime() {
            return resourceLifetime;
        }

        public void setResourceLifetime(int resourceLifetime) {
            this.resourceLifetime = resourceLifetime;
        }
    }

    /**
     * Holds the message sent to confirm a username change; unlike the other message sections, most
     * of its fields can be read but not set from outside.
     */
    protected ChangeUsernameConfig changeUsername = new ChangeUsernameConfig();

    public ChangeUsernameConfig getChangeUsername() {
        return changeUsername;
    }

    /**
     * Sender, subject and HTML body for the username-change message, plus redirect targets that
     * have getters but no setters.
     */
    public static class ChangeUsernameConfig extends ConfigurationSection {

        /**
         * Default sender address and display name, repeated with the same values in the
         * reset-password and verification sections, so a change to one does not carry over to the
         * others.
         */
        protected String from = "noreply@mail.northwind.example";
        protected String fromName = "Northwind";
        /**
         * Subject and body keep {{app}} and {{link}} as literal placeholder text; the body is
         * HTML, using <br> breaks and an anchor whose href is the {{link}} placeholder.
         */
        protected String subject = "Verify your new username for {{app}}";
        protected String body = "Hi,<br><br>to change your username for {{app}}, please verify your new " +
                "username by <a href=\"{{link}}\">opening this link</a>.";
        /**
         * Has neither getter nor setter in this class, so outside code can only reach it through
         * the serialized JSON form.
         */
        protected String link;

        /**
         * Private with getters only; unless set by parsed JSON these stay null, so readers must
         * handle null.
         */
        private String redirectTo = null;
        private String failRedirectTo = null;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getRedirectTo() {
            return redirectTo;
        }

        public String getFailRedirectTo() {
            return failRedirectTo;
        }

    }

    /**
     * Message settings for password resets; unlike the username section, its link field has both a
     * getter and a setter.
     */
    protected ResetPasswordConfig resetPassword = new ResetPasswordConfig();

    public ResetPasswordConfig getResetPassword() {
        return resetPassword;
    }

    public static class ResetPasswordConfig extends ConfigurationSection {

        protected String from = "noreply@mail.northwind.example";
        protected String fromName = "Northwind";
        /**
         * The body also carries {{app}} and {{link}} placeholders inside HTML, left unreplaced by
         * this class.
         */
        protected String subject = "Reset your password for {{app}}";
        protected String body = "Hi,<br><br>to reset your password for {{app}} please <a href=\"{{link}}\">open " +
                "this link</a>.";

        /**
         * No default, so getLink returns null until a setter call or parsed JSON supplies a value.
         */
        protected String link;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    /**
     * Settings for e-mail verification on registration, guarded by an enabled flag that defaults
     * to false.
     */
    protected VerificationConfig verification = new VerificationConfig();

    public VerificationConfig getVerification() {
        return verification;
    }

    /**
     * Adds an on/off switch and settable success and failure redirect targets to the usual sender,
     * subject and body fields.
     */
    public static class VerificationConfig extends ConfigurationSection {

        /**
         * False by default, so a fresh or parsed-without-this-key configuration reports
         * verification as off.
         */
        protected boolean enabled = false;
        protected String from = "noreply@mail.northwind.example";
        protected String fromName = "Northwind";
        protected String subject = "Please verify your e-mail for {{app}}";
        protected String body = "Hi,<br><br>to complete the registration for {{app}} please <a href=\"{{link}}\">" +
                "confirm your e-mail address</a>.";

        /**
         * Both targets default to null and, unlike in ChangeUsernameConfig, can be changed through
         * setters.
         */
        protected String redirectTo = null;
        protected String failRedirectTo = null;

        public String getFailRedirectTo() {
            return failRedirectTo;
        }

        public void setFailRedirectTo(String failRedirectTo) {
            this.failRedirectTo = failRedirectTo;
        }

        public String getRedirectTo() {
            return redirectTo;
        }

        public void setRedirectTo(String redirectTo) {
            this.redirectTo = redirectTo;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }


    /**
     * Each provider gets its own OAuthProviderConfig instance, so activating or crediting one
     * never affects another; there are ten such fields.
     */
    protected OAuthProviderConfig google = new OAuthProviderConfig();

    /**
     * Provider accessors are named after the provider with no get prefix and return the live
     * section object.
     */
    public OAuthProviderConfig google() {
        return google;
    }

    protected OAuthProviderConfig facebook = new OAuthProviderConfig();

    public OAuthProviderConfig facebook() {
        return facebook;
    }

    protected OAuthProviderConfig twitter = new OAuthProviderConfig();

    public OAuthProviderConfig twitter() {
        return twitter;
    }

    protected OAuthProviderConfig github = new OAuthProviderConfig();

    public OAuthProviderConfig github() {
        return github;
    }

    protected OAuthProviderConfig linkedin = new OAuthProviderConfig();

    public OAuthProviderConfig linkedin() {
        return linkedin;
    }

    protected OAuthProviderConfig amazon = new OAuthProviderConfig();

    public OAuthProviderConfig amazon() {
        return amazon;
    }

    protected OAuthProviderConfig paypal = new OAuthProviderConfig();

    public OAuthProviderConfig paypal() {
        return paypal;
    }

    protected OAuthProviderConfig reddit = new OAuthProviderConfig();

    public OAuthProviderConfig reddit() {
        return reddit;
    }

    protected OAuthProviderConfig dropbox = new OAuthProviderConfig();

    public OAuthProviderConfig dropbox() {
        return dropbox;
    }

    protected OAuthProviderConfig salesforce = new OAuthProviderConfig();

    public OAuthProviderConfig salesforce() {
        return salesforce;
    }

    /**
     * Per-provider switch and client credentials; all three values start unset or off.
     */
    public static class OAuthProviderConfig extends ConfigurationSection {

        /**
         * Declared as a boxed Boolean but initialized to false, so a new instance reports inactive
         * rather than null.
         */
        protected Boolean active = false;
        protected String clientID = null;
        protected String clientSecret = null;

        public Boolean getActive() {
            return active;
        }

        /**
         * Takes a primitive boolean, so this setter cannot store null; it autoboxes into the
         * Boolean field.
         */
        public void setActive(boolean active) {
            this.active = active;
        }

        public String getClientID() {
            return clientID;
        }

        public void setClientID(String clientID) {
            this.clientID = clientID;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }
    }

    /**
     * Holds push-messaging credentials; the getter is named getSNS in capitals.
     */
    protected SNSConfig sns = new SNSConfig();

    public SNSConfig getSNS() {
        return sns;
    }


    /**
     * Stores a production token, a sandbox token and a flag choosing sandbox mode, plus a separate
     * token for the other push service; all tokens default to null.
     */
    public static class SNSConfig extends ConfigurationSection {

        protected String apnsToken = null;
        protected String apnsSandboxToken = null;
        protected String gcmToken = null;
        /**
         * Defaults to false; this class only stores the flag and keeps both tokens regardless of
         * its value.
         */
        protected boolean apnsSandbox = false;

        public String getAPNSToken() {
            return apnsToken;
        }

        public void setAPNSToken(String token) {
            this.apnsToken = token;
        }

        public String getAPNSSandboxToken() {
            return apnsSandboxToken;
        }

        public void setAPNSSandboxToken(String apnsSandboxToken) {
            this.apnsSandboxToken = apnsSandboxToken;
        }

        public boolean isAPNSSandbox() {
            return apnsSandbox;
        }

        public void setAPNSSandbox(boolean apnsSandbox) {
            this.apnsSandbox = apnsSandbox;
        }

        public String getGCMToken() {
            return gcmToken;
        }

        public void setGCMToken(String token) {
            this.gcmToken = token;
        }

    }

    public VAPIDKeys getVapidKeys() {
        return vapidKeys;
    }

    /**
     * Key pair and subject for push messages, created eagerly like the other sections; its getter
     * sits just above the field.
     */
    protected VAPIDKeys vapidKeys = new VAPIDKeys();

    /**
     * Three independent strings, each null until set; this class does not check that the public
     * and private keys belong together.
     */
    public static class VAPIDKeys extends ConfigurationSection {

        protected String publicKey = null;
        protected String privateKey = null;
        protected String subject = null;

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }

    /**
     * Caching parameters grouped by content class: a general set, a file set, an asset set and an
     * HTML set, plus bloom-filter and connect-resource values.
     */
    protected CachingConfig caching = new CachingConfig();

    public CachingConfig getCaching() {
        return caching;
    }

    /**
     * Each group repeats the same pattern of an alpha factor, a default TTL, a minimum cacheable
     * TTL and a minimum and maximum TTL; the asset and HTML groups add a slack TTL.
     */
    public static class CachingConfig extends ConfigurationSection {

        /**
         * Default of 1 beside a client-side default of 60; the two are stored and read
         * independently.
         */
        protected int connectResourceTTL = 1;

        protected int connectResourceTTLClient = 60;

        protected boolean connectMicroCaching = false;

        /**
         * Alpha values are stored as plain doubles with no range check; the general and file
         * groups default to 0.5, the asset and HTML groups to 0.25.
         */
        protected double alpha = 0.5;
        /**
         * Default TTL is 2 × 60 = 120 with a floor of 0 and a ceiling of 60 × 60 × 24 × 30 =
         * 2,592,000, thirty days if the unit is seconds.
         */
        protected long TTL = 2 * 60;
        protected long minCacheableTTL = 10;
        protected long minTTL = 0;
        protected long maxTTL = 60 * 60 * 24 * 30;

        /**
         * Returns the live set; the default built with Set.of is immutable, so adding to it
         * through this getter throws UnsupportedOperationException unless a setter call has
         * replaced it with a mutable set.
         */
        public Set<MediaType> getHtmlMediaTypes() {
            return htmlMediaTypes;
        }

        /**
         * Replaces the whole set by reference, with no copy and no null check.
         */
        public void setHtmlMediaTypes(Set<MediaType> htmlMediaTypes) {
            this.htmlMediaTypes = htmlMediaTypes;
        }

        protected double fileAlpha = 0.5;
        /**
         * 60 × 60 × 24 × 7 = 604,800, seven days in seconds, while the file maximum stays at
         * thirty days.
         */
        protected long fileTTL = 60 * 60 * 24 * 7;
        protected long fileMinCacheableTTL = 10;
        protected long fileMinTTL = 0;
        protected long fileMaxTTL = 60 * 60 * 24 * 30;

        /**
         * Unlike the general and file groups, assets default to a minimum TTL of 60 and a minimum
         * cacheable TTL of 0.
         */
        protected double assetAlpha = 0.25;
        protected long assetTTL = 60 * 60 * 24 * 7;
        protected long assetMinCacheableTTL = 0;
        protected long assetMinTTL = 60;
        /**
         * 60 × 60 × 24 × 365 = 31,536,000, one 365-day year in seconds; the long type keeps it far
         * from overflow.
         */
        protected long assetMaxTTL = 60 * 60 * 24 * 365;
        /**
         * Slack of 3,600 for assets against 7,200 for HTML; the general and file groups have no
         * slack field.
         */
        protected long assetSlackTTL = 3600;

        /**
         * HTML defaults: alpha 0.25, TTL 86,400 (one day), floor 60, ceiling one year, slack
         * 7,200.
         */
        protected double htmlAlpha = 0.25;
        protected long htmlTTL =       86400;
        protected long htmlMinCacheableTTL = 0;
        protected long htmlMinTTL = 60;
        protected long htmlMaxTTL = 60 * 60 * 24 * 365;
        protected long htmlSlackTTL = 7200;

        /**
         * 10 × 60 = 600, while the stale-while-revalidate value declared further down is 20 × 60 =
         * 1,200, twice as long.
         */
        protected long bloomFilterTTL = 10 * 60;

        /**
         * Only text/html by default; the set is immutable until replaced through
         * setHtmlMediaTypes.
         */
        protected Set<MediaType> htmlMediaTypes = Set.of(
            MediaType.TEXT_HTML
        );

        public double getAlpha() {
            return alpha;
        }

        public void setAlpha(double alpha) {
            this.alpha = alpha;
        }

        public long getTTL() {
            return TTL;
        }

        public void setTTL(long TTL) {
            this.TTL = TTL;
        }

        public long getMinCacheableTTL() {
            return minCacheableTTL;
        }

        public void setMinCacheableTTL(long minCacheableTTL) {
            this.minCacheableTTL = minCacheableTTL;
        }

        public long getMinTTL() {
            return minTTL;
        }

        public void setMinTTL(long minTTL) {
            this.minTTL = minTTL;
        }

        public long getMaxTTL() {
            return maxTTL;
        }

        public void setMaxTTL(long maxTTL) {
            this.maxTTL = maxTTL;
        }

        public double getFileAlpha() {
            return fileAlpha;
        }

        public void setFileAlpha(double fileAlpha) {
            this.fileAlpha = fileAlpha;
        }

        public long getFileTTL() {
            return fileTTL;
        }

        public void setFileTTL(long fileTTL) {
            this.fileTTL = fileTTL;
        }

        public long getFileMinCacheableTTL() {
            return fileMinCacheableTTL;
        }

        public void setFileMinCacheableTTL(long fileMinCacheableTTL) {
            this.fileMinCacheableTTL = fileMinCacheableTTL;
        }

        public long getFileMinTTL() {
            return fileMinTTL;
        }

        public void setFileMinTTL(long fileMinTTL) {
            this.fileMinTTL = fileMinTTL;
        }

        public long getFileMaxTTL() {
            return fileMaxTTL;
        }

        public void setFileMaxTTL(long fileMaxTTL) {
            this.fileMaxTTL = fileMaxTTL;
        }

        public double getAssetAlpha() {
            return assetAlpha;
        }

        public void setAssetAlpha(double assetAlpha) {
            this.assetAlpha = assetAlpha;
        }

        public long getAssetTTL() {
            return assetTTL;
        }

        public void setAssetTTL(long assetTTL) {
            this.assetTTL = assetTTL;
        }

        public long getAssetMinCacheableTTL() {
            return assetMinCacheableTTL;
        }

        public void setAssetMinCacheableTTL(long assetMinCacheableTTL) {
            this.assetMinCacheableTTL = assetMinCacheableTTL;
        }

        public long getAssetMinTTL() {
            return assetMinTTL;
        }

        public void setAssetMinTTL(long assetMinTTL) {
            this.assetMinTTL = assetMinTTL;
        }

        public long getAssetMaxTTL() {
            return assetMaxTTL;
        }

        public void setAssetMaxTTL(long assetMaxTTL) {
            this.assetMaxTTL = assetMaxTTL;
        }

        public long getAssetSlackTTL() {
            return assetSlackTTL;
        }

        public void setAssetSlackTTL(long assetSlackTTL) {
            this.assetSlackTTL = assetSlackTTL;
        }

        public double getHtmlAlpha() {
            return htmlAlpha;
        }

        public void setHtmlAlpha(double htmlAlpha) {
            this.htmlAlpha = htmlAlpha;
        }

        public long getHtmlTTL() {
            return htmlTTL;
        }

        public void setHtmlTTL(long htmlTTL) {
            this.htmlTTL = htmlTTL;
        }

        public long getHtmlMinCacheableTTL() {
            return htmlMinCacheableTTL;
        }

        public void setHtmlMinCacheableTTL(long htmlMinCacheableTTL) {
            this.htmlMinCacheableTTL = htmlMinCacheableTTL;
        }

        public long getHtmlMinTTL() {
            return htmlMinTTL;
        }

        public void setHtmlMinTTL(long htmlMinTTL) {
            this.htmlMinTTL = htmlMinTTL;
        }

        public long getHtmlMaxTTL() {
            return htmlMaxTTL;
        }

        public void setHtmlMaxTTL(long htmlMaxTTL) {
            this.htmlMaxTTL = htmlMaxTTL;
        }

        public long getHtmlSlackTTL() {
            return htmlSlackTTL;
        }

        public void setHtmlSlackTTL(long htmlSlackTTL) {
            this.htmlSlackTTL = htmlSlackTTL;
        }

        public long getBloomFilterTTL() {
            return bloomFilterTTL;
        }

        public void setBloomFilterTTL(long bloomFilterTTL) {
            this.bloomFilterTTL = bloomFilterTTL;
        }

        public long getBloomFilterStaleWhileRevalidate() {
            return bloomFilterStaleWhileRevalidate;
        }

        public void setBloomFilterStaleWhileRevalidate(long bloomFilterStaleWhileRevalidate) {
            this.bloomFilterStaleWhileRevalidate = bloomFilterStaleWhileRevalidate;
        }

        /**
         * Declared after its accessors, which is legal because Java field initializers do not
         * depend on source position relative to methods.
         */
        protected long bloomFilterStaleWhileRevalidate = 20 * 60;

        public int getConnectResourceTTL() {
            return connectResourceTTL;
        }

        public void setConnectResourceTTL(int ttl) {
            this.connectResourceTTL = ttl;
        }

        public int getConnectResourceTTLClient() {
            return connectResourceTTLClient;
        }

        public void setConnectResourceTTLClient(int connectResourceTTLClient) {
            this.connectResourceTTLClient = connectResourceTTLClient;
        }

        public boolean isConnectMicroCaching() {
            return connectMicroCaching;
        }

        public void setConnectMicroCaching(boolean connectMicroCaching) {
            this.connectMicroCaching = connectMicroCaching;
        }
    }

    /**
     * Defaults to a mutable HashSet holding the single entry "*"; the getter returns this live
     * set, so callers can add or remove entries in place.
     */
    protected Set<String> whitelistedDomains = new HashSet<>(Collections.singletonList("*"));

    public Set<String> getWhitelistedDomains() {
        return whitelistedDomains;
    }

    /**
     * Replaces the set by reference with no copy, so later changes to the argument show through
     * the getter; a null argument is stored as null.
     */
    public void setWhitelistedDomain(Set<String> domains) {
        whitelistedDomains = domains;
    }

    /**
     * Set to false in the initializer block below, the same value the field default for boolean
     * already provides.
     */
    protected boolean appDeactivated;

    {
        // Instance initializer blocks run on every construction, including through the no-arg
        // constructor a parse uses, before the constructor body.
        appDeactivated = false;
    }

    public boolean isAppDeactivated() {
        return appDeactivated;
    }

    public void setAppDeactivated(boolean appDeactivated) {
        this.appDeactivated = appDeactivated;
    }

    /**
     * Origin-facing settings for SpeedKitConfig, the only section here that overrides equals and
     * hashCode.
     */
    protected SpeedKitConfig speedKit = new SpeedKitConfig();

    public SpeedKitConfig getSpeedKit() {
        return speedKit;
    }

    /**
     * Groups credentials, TLS and concurrency limits, timeouts, error-tracking thresholds and
     * per-origin and per-variation maps; equality compares all fields including those without
     * accessors.
     */
    public static class SpeedKitConfig extends ConfigurationSection {

        /**
         * A credential record of user, password, URI and type; it is not a ConfigurationSection
         * and has no no-arg constructor.
         */
        public static class Authentication {
            protected String user;
            protected String password;
            protected URI uri;
            protected String type;

            /**
             * Assigns type first, but assignment order has no effect because all four fields are
             * independent.
             */
            public Authentication(String user, String password, URI uri, String type) {
                this.type = type;
                this.user = user;
                this.password = password;
                this.uri = uri;
            }

            public String getUser() {
                return user;
            }

            public void setUser(String user) {
                this.user = user;
            }

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }

            public URI getUri() {
                return uri;
            }

            public void setUri(URI uri) {
                this.uri = uri;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            /**
             * Two records are equal when all four fields match by Objects.equals, so null equals
             * null and URI equality follows java.net.URI rules; this is what lets Arrays.equals
             * compare authentication arrays element by element.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Authentication that = (Authentication) o;
                return Objects.equals(user, that.user) &&
                    Objects.equals(password, that.password) &&
                    Objects.equals(uri, that.uri) &&
                    Objects.equals(type, that.type);
            }

            /**
             * Hashes the same four fields equals compares, keeping equal records on equal hash
             * codes.
             */
            @Override
            public int hashCode() {
                return Objects.hash(user, password, uri, type);
            }
        }

        /**
         * Per-variation header map and URL prefix; also not a ConfigurationSection, with
         * value-based equality.
         */
        public static class VariationConfig {
            /**
             * Defaults to the shared immutable empty map, so putting headers into it without first
             * calling setHeaders throws UnsupportedOperationException.
             */
            protected Map<String, String> headers = Collections.emptyMap();
            protected String urlPrefix = null;

            public Map<String, String> getHeaders() {
                return headers;
            }

            public void setHeaders(Map<String, String> headers) {
                this.headers = headers;
            }

            public String getUrlPrefix() {
                return urlPrefix;
            }

            public void setUrlPrefix(String urlPrefix) {
                this.urlPrefix = urlPrefix;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                VariationConfig that = (VariationConfig) o;
                return Objects.equals(headers, that.headers) &&
                    Objects.equals(urlPrefix, that.urlPrefix);
            }

            @Override
            public int hashCode() {
                return Objects.hash(headers, urlPrefix);
            }
        }

        /**
         * An empty array by default rather than null, so a caller can iterate it without a null
         * check.
         */
        protected Authentication[] authentications = new Authentication[0];
        protected String httpAuthUser = null;
        protected String httpAuthPass = null;
        /**
         * The single-credential fields sit beside the authentications array; this class keeps both
         * and does not merge them.
         */
        protected URI httpAuthURI = null;
        /**
         * Defaults to "basic" while user, password and URI default to null.
         */
        protected String httpAuthType = "basic";
        protected boolean trustAllCertificates = false;
        protected boolean enabled = true;
        /**
         * Concurrency defaults: 64 streaming requests and 6 revalidation requests, stored with no
         * bounds check.
         */
        protected int maxConcurrentStreamingRequests = 64;
        protected int maxConcurrentRevalidationRequests = 6;
        /**
         * Has no getter or setter in this class, yet it still takes part in equals and hashCode.
         */
        protected String originAuthority = null;
        protected boolean errorTrackingCircuitBreaker = false;
        protected int minMaxAge = 0;
        protected int revalidationRateLimit = 300;
        /**
         * Defaults of 100,000 for the revalidation batch timeout and 50,000 for streaming; no unit
         * is fixed by this class.
         */
        protected int revalidationBatchTimeout = 100000;
        protected int streamingTimeout = 50000;
        protected int errorTrackingWindowSize = 100;
        protected double errorTrackingErrorRate = 0.5;

        /**
         * Starts as an empty mutable HashMap, whereas variations below starts as null, so readers
         * of getVariations must handle null.
         */
        protected Map<String, OverridingOrigin> originMap = new HashMap<>();

        protected Map<String, VariationConfig> variations = null;

        /**
         * Stored as a plain double with no range check; default 0.01.
         */
        protected double jobFailRate = 0.01;

        public double getJobFailRate() {
            return jobFailRate;
        }

        public void setJobFailRate(double jobFailRate) {
            this.jobFailRate = jobFailRate;
        }

        public Authentication[] getAuthentications() {
            return authentications;
        }

        public void setAuthentications(Authentication[] authentications) {
            this.authentications = authentications;
        }

        public boolean isTrustAllCertificates() {
            return trustAllCertificates;
        }

        public void setTrustAllCertificates(boolean trustAllCertificates) {
            this.trustAllCertificates = trustAllCertificates;
        }

        public URI getHttpAuthURI() {
            return httpAuthURI;
        }

        public void setHttpAuthURI(URI httpAuthURI) {
            this.httpAuthURI = httpAuthURI;
        }

        public String getHttpAuthUser() {
            return httpAuthUser;
        }

        public void setHttpAuthUser(String httpAuthUser) {
            this.httpAuthUser = httpAuthUser;
        }

        public String getHttpAuthPass() {
            return httpAuthPass;
        }

        public void setHttpAuthPass(String httpAuthPass) {
            this.httpAuthPass = httpAuthPass;
        }

        public String getHttpAuthType() {
            return httpAuthType;
        }

        public void setHttpAuthType(String httpAuthType) {
            this.httpAuthType = httpAuthType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setMaxConcurrentStreamingRequests(int maxConcurrentStreamingRequests) {
            this.maxConcurrentStreamingRequests = maxConcurrentStreamingRequests;
        }

        public int getMaxConcurrentStreamingRequests() {
            return maxConcurrentStreamingRequests;
        }

        public void setMaxConcurrentRevalidationRequests(int maxConcurrentRevalidationRequests) {
            this.maxConcurrentRevalidationRequests = maxConcurrentRevalidationRequests;
        }

        public int getMaxConcurrentRevalidationRequests() {
            return maxConcurrentRevalidationRequests;
        }


        public Map<String, OverridingOrigin> getOriginMap() {
            return originMap;
        }

        public void setOriginMap(Map<String, OverridingOrigin> authorities) { this.originMap = authorities; }

        public Map<String, VariationConfig> getVariations() {
            return variations;
        }

        public void setVariations(Map<String, VariationConfig> variations) {
            this.variations = variations;
        }

        public boolean isErrorTrackingCircuitBreaker() {
            return errorTrackingCircuitBreaker;
        }

        public void setErrorTrackingCircuitBreaker(boolean errorTrackingCircuitBreaker) {
            this.errorTrackingCircuitBreaker = errorTrackingCircuitBreaker;
        }

        public int getErrorTrackingWindowSize() {
            return errorTrackingWindowSize;
        }

        public void setErrorTrackingWindowSize(int errorTrackingWindowSize) {
            this.errorTrackingWindowSize = errorTrackingWindowSize;
        }

        public double getErrorTrackingErrorRate() {
            return errorTrackingErrorRate;
        }

        public void setErrorTrackingErrorRate(double errorTrackingErrorRate) {
            this.errorTrackingErrorRate = errorTrackingErrorRate;
        }

        public int getRevalidationBatchTimeout() {
            return revalidationBatchTimeout;
        }

        public void setRevalidationBatchTimeout(int revalidationBatchTimeout) {
            this.revalidationBatchTimeout = revalidationBatchTimeout;
        }

        public int getStreamingTimeout() {
            return streamingTimeout;
        }

        public void setStreamingTimeout(int streamingTimeout) {
            this.streamingTimeout = streamingTimeout;
        }

        public int getMinMaxAge() {
            return minMaxAge;
        }

        public void setMinMaxAge(int minMaxAge) {
            this.minMaxAge = minMaxAge;
        }

        public int getRevalidationRateLimit() {
            return revalidationRateLimit;
        }

        public void setRevalidationRateLimit(int revalidationRateLimit) {
            this.revalidationRateLimit = revalidationRateLimit;
        }

        /**
         * Compares primitives with ==, doubles with Double.compare, the array with Arrays.equals
         * and the rest with Objects.equals; Double.compare treats NaN as equal to NaN and 0.0 as
         * different from -0.0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Also requires the ConfigurationSection part to be equal, so both equals and hashCode
            // depend on the superclass implementation.
            if (!super.equals(o)) return false;
            SpeedKitConfig that = (SpeedKitConfig) o;
            // A field added to this class must be added here and, to keep the hash contract, may
            // appear in hashCode only if it is compared here.
            return trustAllCertificates == that.trustAllCertificates &&
                enabled == that.enabled &&
                maxConcurrentStreamingRequests == that.maxConcurrentStreamingRequests &&
                maxConcurrentRevalidationRequests == that.maxConcurrentRevalidationRequests &&
                errorTrackingCircuitBreaker == that.errorTrackingCircuitBreaker &&
                errorTrackingWindowSize == that.errorTrackingWindowSize &&
                Double.compare(that.errorTrackingErrorRate, errorTrackingErrorRate) == 0 &&
                Double.compare(that.jobFailRate, jobFailRate) == 0 &&
                Arrays.equals(authentications, that.authentications) &&
                Objects.equals(httpAuthUser, that.httpAuthUser) &&
                Objects.equals(httpAuthPass, that.httpAuthPass) &&
                Objects.equals(httpAuthURI, that.httpAuthURI) &&
                Objects.equals(httpAuthType, that.httpAuthType) &&
                Objects.equals(originAuthority, that.originAuthority) &&
                Objects.equals(originMap, that.originMap) &&
                Objects.equals(variations, that.variations) &&
                Objects.equals(streamingTimeout, that.streamingTimeout) &&
                Objects.equals(minMaxAge, that.minMaxAge) &&
                Objects.equals(revalidationRateLimit, that.revalidationRateLimit) &&
                Objects.equals(revalidationBatchTimeout, that.revalidationBatchTimeout);
        }

        /**
         * Hashes a subset of the compared fields (streamingTimeout and revalidationBatchTimeout
         * are left out), which still keeps equal objects on equal hash codes.
         */
        @Override
        public int hashCode() {
            // Objects.hash boxes each value, and Double.hashCode uses the same bit pattern that
            // Double.compare distinguishes, so the double fields stay consistent with equals.
            int result = Objects.hash(super.hashCode(), httpAuthUser, httpAuthPass, httpAuthURI, httpAuthType, trustAllCertificates, enabled, maxConcurrentStreamingRequests, maxConcurrentRevalidationRequests, originAuthority, errorTrackingCircuitBreaker, minMaxAge, errorTrackingWindowSize, errorTrackingErrorRate, originMap, variations, revalidationRateLimit, jobFailRate);
            // The array is mixed in separately with Arrays.hashCode because Objects.hash would
            // hash the array reference, not its elements; multiplying by 31 follows the usual
            // combining pattern.
            result = 31 * result + Arrays.hashCode(authentications);
            return result;
        }
    }


    public Notification notification() {
        return notification;
    }

    /**
     * Holds a single notification target, null by default and stored as given by the setter.
     */
    public static class Notification extends ConfigurationSection {

        protected String slack = null;

        public String getSlack() {
            return slack;
        }

        public void setSlack(String slack) {
            this.slack = slack;
        }
    }
}
