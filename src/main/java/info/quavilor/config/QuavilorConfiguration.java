/*
 * Holds the whole server configuration as a tree: a root object of scalar settings plus one nested
 * ConfigurationSection subclass per subsystem, each carrying its defaults in field initializers.
 * parse and fromJson build a Gson whose Path and URI adapters are bound to a base directory, and
 * Gson then fills the tree by reflection. Many fields also carry args4j @Option annotations, so a
 * command-line parser can write into the same fields by flag name. After loading, other code reads
 * settings through the accessors on the root and on each section.
 */
package info.quavilor.config;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import info.quavilor.predefined.BackendType;
import info.quavilor.util.CIDRUtils;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.Option;

/**
 * Default class which represents the configuration
 */
public class QuavilorConfiguration extends ConfigurationSection {

    /**
     * Gson fills this class by reflection and runs its no-arg constructor first, so every key
     * missing from the JSON keeps the field initializer below. Nested sections present in the JSON
     * are built the same way and keep their own defaults for missing keys. An array given in JSON
     * replaces the default array entirely instead of adding to it. A null input yields null, not a
     * default configuration.
     */
    public static QuavilorConfiguration parse(String json, Path baseDir) {
        // Example: the text {"http":{"port":9090}} yields http().port() 9090 while
        // http().threads() stays 200 and every other section keeps its initializers. Malformed
        // JSON makes Gson throw a JsonSyntaxException instead of returning a partial
        // configuration.
        return createGson(baseDir).fromJson(json, QuavilorConfiguration.class);
    }

    /**
     * Takes an already parsed JSON tree instead of text. Binding, defaults and the adapters for
     * baseDir work exactly as in parse, and a null element also yields null.
     */
    public static QuavilorConfiguration fromJson(JsonElement json, Path baseDir) {
        return createGson(baseDir).fromJson(json, QuavilorConfiguration.class);
    }

    /**
     * Each call builds its own Gson because the Path and URI adapters are bound to the given
     * baseDir. Reusing one instance would tie every later parse to the first base directory.
     * CIDRUtils needs its own adapter because trustedProxies is an array of them.
     */
    private static Gson createGson(Path baseDir) {
        // Adapters registered with registerTypeAdapter match the declared field type exactly.
        // Fields declared as Path, URI or CIDRUtils therefore pass through them, and so do the
        // elements of arrays of those types, such as the servers arrays. The base builder is taken
        // from ConfigurationSection, so whatever settings it carries apply to every section.
        return ConfigurationSection.builder()
                .registerTypeAdapter(Path.class, new PathTypeAdapter(baseDir))
                .registerTypeAdapter(URI.class, new URITypeAdapter(baseDir))
                .registerTypeAdapter(CIDRUtils.class, new CIDRUtilsTypeAdapter())
                .create();
    }

    /**
     * Resolved against BASE_PATH when the instance is created. A JSON value replaces it through
     * the Path adapter bound to baseDir in createGson.
     */
    protected Path nodeModules = BASE_PATH.resolve("node_modules");
    protected String dashboard = "baqend-dash/dist/";

    /**
     * args4j writes the flag's argument straight into this field by reflection. Without the flag
     * and without a JSON key, the value stays local.
     */
    @Option(name = "--app", usage = "The global unique app id of this quavilor installation")
    protected String app = "local";

    /**
     * No default value: secret() returns null until the --secret flag or the JSON key secret
     * supplies one, so readers must handle null.
     */
    @Option(name = "--secret", usage = "The app token secret")
    protected String secret = null;

    /**
     * The value is stored as given. Nothing in this class strips or checks a trailing slash, so
     * the rule in the usage text is kept only by whoever sets it.
     */
    @Option(name = "--api-base-path", usage = "The base path of the quavilor api, without a trailing /")
    protected String apiBasePath = "/v1";

    @Option(name = "--debug", usage = "Enables the debug mode, i.e. stacktraces in responses")
    protected boolean debug = false;

    /**
     * The custom handler turns the flag's text into CIDRUtils entries, while JSON goes through
     * CIDRUtilsTypeAdapter. The defaults are the single IPv6 loopback address (a /128 prefix) and
     * the whole 127.x.x.x block (a /8 prefix).
     */
    @Option(name = "--trusted-proxies", usage = "A list of trusted proxy IPs as CIDR (e.g. 127.0.0.1/8)", handler = CIDRUtilsOptionHandler.class)
    protected CIDRUtils[] trustedProxies = new CIDRUtils[]{
            new info.quavilor.util.CIDRUtils("::1/128"),
            new info.quavilor.util.CIDRUtils("127.0.0.1/8")
    };

    /**
     * A boolean flag: its presence alone sets it to true.
     */
    @Option(name = "--disable-root", usage = "Disable root login via password")
    protected boolean disableRoot = false;

    /**
     * The default host name is only a placeholder value until the flag or the JSON replaces it.
     */
    @Option(name = "--domain", usage = "Server domain")
    protected String domain = "local.appserver.example";

    /**
     * Defaults to false, so availability is chosen unless this is turned on.
     */
    @Option(name = "--prefer-consistency", usage = "Chooses consistency over availability.")
    protected boolean preferConsistency = false;

    /**
     * Gson reads an enum from the constant's name, so the JSON must give a name such as mongo. An
     * unknown name makes Gson store null here instead of keeping the default.
     */
    @Option(name = "--default-backend", usage = "Configures the default backend as storage facility")
    protected BackendType defaultBackend = BackendType.mongo;

    public String app() {
        return app;
    }

    public String secret() {
        return secret;
    }

    public String apiBasePath() {
        return apiBasePath;
    }

    public String domain() {
        return domain;
    }

    public boolean debug() { return debug; }

    /**
     * Returns the stored array itself, so writing into it changes this configuration for every
     * other reader. The same holds for scripts(), cipherSuites() and each servers().
     */
    public CIDRUtils[] trustedProxies() {
        return trustedProxies;
    }

    public boolean disableRoot() {
        return disableRoot;
    }

    public boolean preferConsistency() {
        return preferConsistency;
    }

    public BackendType defaultBackend() { return defaultBackend; }

    public String dashboard() {
        return dashboard;
    }

    /**
     * Already resolved against BASE_PATH when it is a default, or against baseDir when it came
     * from JSON, so callers get a usable path in both cases.
     */
    public Path nodeModules() {
        return nodeModules;
    }

    /**
     * Every section field is initialized, so each accessor returns a usable section even when the
     * JSON omits that key. An explicit JSON null for the key replaces the section with null.
     */
    protected HttpConfig http = new HttpConfig();

    /**
     * Returns null only if the JSON explicitly set http to null. Otherwise it returns either the
     * parsed section or the default instance.
     */
    public HttpConfig http() {
        return http;
    }

    /**
     * Settings for the HTTP listener. Each field has a flag, so every value here can come from the
     * command line, the JSON object http, or the initializer.
     */
    public static class HttpConfig extends ConfigurationSection {

        /**
         * Plain int, not range-checked here. A value outside the valid TCP port range is stored as
         * given.
         */
        @Option(name = "--http-port", usage = "The http port on which the server will be bound")
        protected int port = 8080;

        @Option(name = "--http2", usage = "Enables http 2 support")
        protected boolean http2 = true;

        /**
         * The default is built with URI.create in this class, not read through the URI adapter, so
         * it is never resolved against baseDir. Only a value given in the JSON passes through that
         * adapter.
         */
        @Option(name = "--http-logging", usage = "Enables request logging (log:, file:, console:, mongo:/ supported")
        protected URI logging = URI.create("mongo:/");

        /**
         * The JSON key is threads, while the flag is --max-threads; the two names differ.
         */
        @Option(name = "--max-threads", usage = "Configures the number of threads quavilor uses for HTTP")
        protected int threads = 200;

        @Option(name = "--gzip", usage = "Enables Gzip Compression for all HTTP methods")
        protected boolean gzip = true;

        /**
         * Stored as a bare int, and no unit conversion happens in this section.
         */
        @Option(name = "--idle-timeout", usage = "Sets the tcp connection idle timeout")
        protected int idleTimeout = 30000;

        public int threads() {
            return threads;
        }

        public int port() {
            return port;
        }

        public boolean http2() {
            return http2;
        }

        public URI logging() {
            return logging;
        }

        public boolean gzip() {
            return gzip;
        }

        public int idleTimeout() {
            return idleTimeout;
        }
    }

    /**
     * Gson binds each section by its field name, not by the accessor name. Renaming a field such
     * as rateLimiting therefore changes the configuration key it is read from, even though the
     * accessor stays ratelimiting().
     */
    protected RateLimitingConfig rateLimiting = new RateLimitingConfig();

    public RateLimitingConfig ratelimiting() {
        return rateLimiting;
    }

    /**
     * Every field has a flag, so the whole rate limiter can be tuned from the command line.
     * Nothing here checks the values against each other; for example, a window of 0 is stored as
     * given.
     */
    public static class RateLimitingConfig extends ConfigurationSection {

        @Option(name = "--with-rate-limiting", usage = "Uses rate limiting")
        protected boolean enabled = false;

        /**
         * The default 1024 KB is 1 MiB.
         */
        @Option(name = "--rate-limiter-size", usage = "Size of the rate limiter in KB")
        protected int size = 1024;

        /**
         * The usage text gives this in seconds. The default of 300 is 5 minutes.
         */
        @Option(name = "--rate-limiter-window", usage = "Time window in seconds")
        protected int window = 300;

        /**
         * The default 1800 is six times the default window of 300.
         */
        @Option(name = "--rate-limiter-ban", usage = "Ban time after exceeding rate limit")
        protected int ban = 1800;

        /**
         * With the defaults, 1000 requests per 300-second window average about 3.3 requests per
         * second before the limit is reached.
         */
        @Option(name = "--rate-limiter-threshold", usage = "Maximum allowed requests per time window")
        protected int threshold = 1000;

        public boolean enabled() {
            return enabled;
        }

        public int threshold() {
            return threshold;
        }

        public int window() {
            return window;
        }

        public int size() {
            return size;
        }

        public int ban() {
            return ban;
        }

    }

    /**
     * The JSON key is locking, matching the field name.
     */
    protected LockingConfig locking = new LockingConfig();

    public LockingConfig locking() {
        return locking;
    }

    /**
     * Uses getter names getLocation and isEnabled, unlike most other sections, which use bare
     * accessors such as enabled().
     */
    public static class LockingConfig extends ConfigurationSection {
        @Option(name = "--with-redis-locking", usage = "Uses redis for locking")
        protected boolean enabled = false;

        /**
         * The default points at a host named redis on the standard Redis port 6379. It is built
         * with URI.create here, so the URI adapter does not touch it.
         */
        @Option(name = "--redis-locking-location", usage = "Configures the redis servers to use for locking")
        protected URI location = URI.create("redis://redis:6379");

        public URI getLocation() {
            return location;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Read by callers that then call newHistogram on it for each histogram they need.
     */
    protected MetricsConfig metrics = new MetricsConfig();

    public MetricsConfig metrics() {
        return metrics;
    }

    /**
     * Only enabled has a flag. exponential and interval can be set only through the JSON object
     * metrics.
     */
    public static class MetricsConfig extends ConfigurationSection {

        @Option(name = "--with-metrics", usage = "Uses metrics")
        protected boolean enabled = false;

        protected boolean exponential = true;
        protected int interval = -1;

        public boolean enabled() {
            return enabled;
        }

        public int interval() {
            return interval;
        }

        public boolean exponential() {
            return exponential;
        }

        /**
         * Every call creates a new histogram with a new reservoir, so histograms never share
         * samples. When exponential is set, interval is ignored. Otherwise interval is taken as
         * milliseconds for the sliding window, so it has to be set to a positive value before
         * exponential is turned off. The -1 default only suits the exponential branch.
         */
        public Histogram newHistogram() {
            // Example: exponential false and interval 60000 give a reservoir that keeps only the
            // samples recorded in the last 60 seconds.
            if(exponential) {
                // Built with the Metrics library's default reservoir size and decay factor, so
                // recent samples weigh more than old ones.
                return new Histogram(new ExponentiallyDecayingReservoir());
            } else {
                return new Histogram(new SlidingTimeWindowReservoir(interval, TimeUnit.MILLISECONDS));
            }
        }
    }

    /**
     * The JSON key is caching.
     */
    protected CachingConfig caching = new CachingConfig();

    public CachingConfig caching() {
        return caching;
    }

    /**
     * Settings for client, CDN and query caching. Only the first four fields have flags. The rest,
     * from poissonQuantile to activeListLocation, come only from the JSON or their initializers.
     */
    public static class CachingConfig extends ConfigurationSection {

        /**
         * The only caching kind that is on by default; CDN and query caching both start off.
         */
        @Option(name = "--caching-client", usage = "Enables client caching")
        protected boolean clientCaching = true;

        @Option(name = "--caching-cdn", usage = "Enables CDN caching, additional headers will be send for cdn caches")
        protected boolean cdnCaching = false;

        @Option(name = "--caching-query", usage = "Enables query caching")
        protected boolean queryCaching = false;

        /**
         * The flag is --caching-max-cached-queries, but the JSON key is allowedQueries, matching
         * the field name.
         */
        @Option(name = "--caching-max-cached-queries", usage = "The maximum number of cached queries.")
        protected int allowedQueries = 1000;
        /**
         * These six fields have no flag. A JSON number is narrowed to each field's type, so a
         * fraction given for an int field makes Gson throw.
         */
        protected double poissonQuantile = 0.0;
        protected int serverCount = 1;
        /**
         * A long, while minimalReadInterval beside it is an int with the same default of 60. No
         * unit is stated in this class.
         */
        protected long window = 60;
        protected int minimalReadInterval = 60;
        protected double invalidationWeight = 1.0;
        protected int samplingFactor = 1;

        /**
         * Built with URI.create here, so the default is not resolved against baseDir; a value from
         * the JSON goes through the URI adapter.
         */
        protected URI activeListLocation = URI.create("memory:/");

        /**
         * isQueryCaching() and queryCaching() return the same flag.
         */
        public boolean isQueryCaching() {
            return queryCaching;
        }

        public boolean isClientCaching() {
            return clientCaching;
        }

        public boolean isCdnCaching() {
            return cdnCaching;
        }

        public int getServerCount() {
            return serverCount;
        }

        public long getWindow() {
            return window;
        }

        public int getSamplingFactor() {
            return samplingFactor;
        }

        public boolean queryCaching() {
            return queryCaching;
        }

        public double getPoissonQuantile() {
            return poissonQuantile;
        }

        public int getAllowedQueries() {
            return allowedQueries;
        }

        public int getMinimalReadInterval() {
            return minimalReadInterval;
        }

        public double getInvalidationWeight() {
            return invalidationWeight;
        }

        public URI getActiveListLocation() {
            return activeListLocation;
        }
    }

    /**
     * The JSON key is bloomfilter, all in lowercase.
     */
    protected BloomFilterConfig bloomfilter = new BloomFilterConfig();

    public BloomFilterConfig bloomfilter() {
        return bloomfilter;
    }

    /**
     * Unlike most sections, enabled defaults to true, so the Bloom filter is active unless the
     * flag or the JSON turns it off.
     */
    public static class BloomFilterConfig extends ConfigurationSection {

        protected int n = 10000;
        protected float p = 0.05f;
        protected int c = 16;

        /**
         * The usage text lists memory:/, redis:/ and migratable:/ schemes. Nothing in this class
         * checks which scheme is given.
         */
        @Option(name = "--bloomfilter", usage = "The bloomfilter location can be memory:/ or redis:/ location or migratable:/")
        protected URI location = URI.create("memory:/");

        /**
         * Because the default is true and args4j sets boolean flags to true, giving
         * --with-bloomfilter cannot switch it off; only the JSON can.
         */
        @Option(name = "--with-bloomfilter", usage = "Enables the bloomfilter")
        protected boolean enabled = true;

        /**
         * 10 days in milliseconds: 10 × 86,400,000 = 864,000,000.
         */
        @Option(name = "--bloomfilter-grace-period", usage = "Sets the Bloom filter's grace period in milliseconds.")
        protected long gracePeriod = java.time.Duration.ofDays(10).toMillis();

        public boolean enabled() {
            return enabled;
        }

        public int n() {
            return n;
        }

        /**
         * Returned as the raw millisecond count, unlike EventsConfig.subscriptionTimeout, which
         * wraps its value in a Duration.
         */
        public long gracePeriod() {
            return gracePeriod;
        }

        public float p() {
            return p;
        }

        public int c() {
            return c;
        }

        public URI location() {
            return location;
        }
    }

    /**
     * The field name jsConnect is also the JSON key, camel case included.
     */
    protected JSConnect jsConnect = new JSConnect();

    public JSConnect jsConnect() {
        return jsConnect;
    }

    /**
     * Has no flags at all, so the script tags can be changed only through the JSON object
     * jsConnect.
     */
    public static class JSConnect extends ConfigurationSection {

        /**
         * A single default entry with a null id. A JSON array replaces it entirely, so keeping
         * this script means listing it again in the JSON.
         */
        protected ScriptTag[] scripts = new ScriptTag[]{
                new ScriptTag("baqend/connect.js", "text/javascript", null)
        };

        /**
         * A single object, not an array, so a JSON value here must be an object with path, type
         * and id.
         */
        protected ScriptTag oauth = new ScriptTag("baqend/oauth.js", "text/javascript", null);

        public ScriptTag[] scripts() {
            return scripts;
        }

        public ScriptTag oauth() {
            return oauth;
        }

        /**
         * ScriptTag has no no-arg constructor, so Gson creates it without running any constructor.
         * Keys missing from its JSON object leave path, type or id null, just as the defaults in
         * JSConnect pass null for id.
         */
        public static class ScriptTag {
            protected String path;
            protected String type;
            protected String id;

            /**
             * Parameters come in the order path, type, id. The defaults above pass a null id.
             */
            public ScriptTag(String path, String type, String id) {
                this.type = type;
                this.path = path;
                this.id = id;
            }

            public String path() {
                return path;
            }

            public String type() {
                return type;
            }

            public String id() {
                return id;
            }
        }
    }

    /**
     * The JSON key is queueing, spelled with the extra e, while the class is QueuingConfig.
     */
    protected QueuingConfig queueing = new QueuingConfig();

    public QueuingConfig queueing() {
        return queueing;
    }

    /**
     * Holds only an enabled flag, off by default and without a command-line option.
     */
    public static class QueuingConfig extends ConfigurationSection {

        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is websockets.
     */
    protected WebSocketsConfig websockets = new WebSocketsConfig();

    public WebSocketsConfig websockets() {
        return websockets;
    }

    /**
     * queryttl and refreshttl have no flags; the other settings do.
     */
    public static class WebSocketsConfig extends ConfigurationSection {

        @Option(name = "--with-websockets", usage = "Enable web sockets")
        protected boolean enabled = false;

        /**
         * With the defaults, refreshttl is half of queryttl: 60000 against 120000.
         */
        protected long queryttl = 120000;
        protected long refreshttl = 60000;

        /**
         * The value exceeds the int range of about 2.1 billion, so the field is a long and the
         * literal needs its L suffix. 86,400,000,000 is 1000 times 86,400,000, the number of
         * milliseconds in a day.
         */
        @Option(name = "--websocket-timeout", usage = "The websocket idle timeout.")
        protected long idleTimeout = 86400000000L;

        /**
         * Null unless set. Readers of url() must then fall back to something of their own.
         */
        @Option(name = "--websocket-url", usage = "The websocket public url without protocol, which the client should use to connect to.")
        protected String url = null;

        /**
         * 512 * 1024 = 524,288 bytes.
         */
        @Option(name = "--websocket-messageBufferSize", usage = "The maximum size of messages sent to the client (in byte).")
        protected int messageBufferSize = 512 * 1024;

        /**
         * -1 is the value the usage text assigns to no limit. Any other negative number is stored
         * as given.
         */
        @Option(name = "--websocket-maxSubscriptions", usage = "The maximum number of subscriptions per websocket connection or -1 for unlimited subscriptions.")
        protected int maxSubsPerWebsocket = -1;

        public boolean enabled() {
            return enabled;
        }

        public String url() {
            return url;
        }

        public long queryttl() {
            return queryttl;
        }

        public long refreshttl() {
            return refreshttl;
        }

        public long idleTimeout() {
            return idleTimeout;
        }

        public int messageBufferSize() {
            return messageBufferSize;
        }

        public int maxSubsPerWebsocket() {
            return maxSubsPerWebsocket;
        }
    }

    /**
     * The JSON key is events.
     */
    protected EventsConfig events = new EventsConfig();

    public EventsConfig events() {
        return events;
    }

    /**
     * Every field has a flag. The setters below let code switch the binding on or change its
     * target and commit interval after parsing.
     */
    public static class EventsConfig extends ConfigurationSection {

        @Option(name = "--with-events", usage = "Enable the redis event binding")
        protected boolean enabled = false;

        /**
         * A separate setting from QueryConfig.maxResultSize, although both default to 500.
         */
        @Option(name = "--max-streaming-result-size", usage = "The maximum allowed number of items returned and maintained by a streaming query.")
        protected int maxResultSize = 500;

        /**
         * The usage text applies these extra items to ordered result sets only.
         */
        @Option(name = "--ordered-result-slack", usage = "The number of items handed to InvaliDB beyond client request (for ordered result sets, only)")
        protected int slack = 5;

        /**
         * The default host is redis on port 6379, the same address as RedisConfig's default
         * server, but kept as a separate value.
         */
        @Option(name = "--events-url", usage = "The location of the redis event server")
        protected URI url = URI.create("tcp://redis:6379");

        /**
         * No unit is stated here; the value is read and written as a bare int.
         */
        @Option(name = "--group-commit-interval", usage = "The group-commit interval used for batching writes to Redis.")
        protected int groupCommitInterval = 5;

        /**
         * The JSON key is subscriptionTimeoutInMS, while the accessor is named
         * subscriptionTimeout.
         */
        @Option(name = "--subscription-timeout", usage = "The number of milliseconds after which a subscription is completed with an error, when it still has not received the initial message from InvaliDB.")
        protected long subscriptionTimeoutInMS = 10000L;

        public boolean enabled() {
            return enabled;
        }

        public URI url() {
            return url;
        }

        public int maxResultSize() {
            return maxResultSize;
        }

        public int slack() {
            return slack;
        }

        public int groupCommitInterval() {
            return groupCommitInterval;
        }

        /**
         * EventsConfig and NsqlConfig are the only sections with setters, so they are the only
         * ones code can change after parsing.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Stores the given URI as is, replacing whatever the JSON or the flag set.
         */
        public void setUrl(URI url) {
            this.url = url;
        }

        /**
         * Overwrites the parsed value, so later calls to groupCommitInterval() see the new number.
         */
        public void setGroupCommitInterval(int groupCommitInterval) {
            this.groupCommitInterval = groupCommitInterval;
        }

        /**
         * The field holds plain milliseconds, and each call wraps it in a new Duration. The
         * default 10000 gives 10 seconds.
         */
        public Duration subscriptionTimeout() {
            return Duration.ofMillis(this.subscriptionTimeoutInMS);
        }
    }

    /**
     * Empty by default, so invalidator() returns a zero-length array and a loop over it runs no
     * times unless the JSON lists entries.
     */
    protected InvalidatorConfig[] invalidator = new InvalidatorConfig[0];

    public InvalidatorConfig[] invalidator() {
        return invalidator;
    }

    /**
     * One entry of the invalidator array. It has no flags, so entries come only from the JSON.
     */
    public static class InvalidatorConfig extends ConfigurationSection {

        /**
         * Each entry starts with the name baqend, so two entries that omit name end up with the
         * same name.
         */
        protected String name = "baqend";
        /**
         * Every array entry starts from these initializers. location, apiKey and serviceId stay
         * null unless that entry sets them.
         */
        protected URI location = null;
        protected String apiKey = null;
        protected String serviceId = null;
        /**
         * Each entry is on unless that entry sets enabled to false.
         */
        protected boolean enabled = true;

        public String name() {
            return name;
        }

        public URI location() {
            return location;
        }

        public String serviceId() {
            return serviceId;
        }

        public boolean enabled() {
            return enabled;
        }

        public String apiKey() {
            return apiKey;
        }
    }

    /**
     * The JSON key is client.
     */
    protected ClientConfig client = new ClientConfig();

    public ClientConfig client() {
        return client;
    }

    /**
     * Has no flags, so these limits come only from the JSON or their initializers.
     */
    public static class ClientConfig extends ConfigurationSection {

        /**
         * 300 connections per destination, with up to 10000 queued requests per destination as the
         * next default.
         */
        protected int connectionsPerDestination = 300;
        protected int maxQueueSizePerDestination = 10000;

        public int connectionsPerDestination() {
            return connectionsPerDestination;
        }

        public int maxQueueSizePerDestination() {
            return maxQueueSizePerDestination;
        }
    }

    /**
     * The JSON key is token.
     */
    protected TokenConfig token = new TokenConfig();

    public TokenConfig token() {
        return token;
    }

    /**
     * Has no flags, so the algorithms and the PBKDF2 settings can be changed only through the JSON
     * object token.
     */
    public static class TokenConfig extends ConfigurationSection {

        /**
         * Both algorithm settings are standard JCA algorithm names.
         */
        protected String hmacAlgorithm = "HmacSHA1";
        protected String pbkdf2Algorithm = "PBKDF2WithHmacSHA512";
        /**
         * The PBKDF2 iteration count. Raising it makes each derivation cost proportionally more
         * time.
         */
        protected int pbkdf2Iterations = 10000;
        /**
         * 64 bytes is 512 bits, the output size of HMAC-SHA512. PBKDF2WithHmacSHA512 therefore
         * derives the whole key in a single block.
         */
        protected int pbkdf2ByteLength = 64;

        public String hmacAlgorithm() {
            return hmacAlgorithm;
        }

        public String pbkdf2Algorithm() {
            return pbkdf2Algorithm;
        }

        public int pbkdf2Iterations() {
            return pbkdf2Iterations;
        }

        public int pbkdf2ByteLength() {
            return pbkdf2ByteLength;
        }
    }

    /**
     * The JSON key is ssl.
     */
    protected SSLConfig ssl = new SSLConfig();

    public SSLConfig ssl() {
        return ssl;
    }

    /**
     * Off by default. When enabled, the port, keystore and cipher suites below apply.
     */
    public static class SSLConfig extends ConfigurationSection {

        @Option(name = "--with-ssl", usage = "Enables ssl")
        protected boolean enabled = false;

        /**
         * The default is resolved against BASE_PATH when the section is created. A JSON value goes
         * through the Path adapter bound to baseDir instead.
         */
        @Option(name = "--ssl-keystore", usage = "The ssl keystore path")
        protected Path keystorePath = BASE_PATH.resolve("conf/keystore.jks");

        @Option(name = "--ssl-keystore-password", usage = "The ssl keystore password")
        protected String keystorePassword = "";

        /**
         * HTTP/2 forbids CBC suites such as the second entry, so with http2 enabled the GCM suite
         * must stay in the list. Setting this option or the JSON array replaces both defaults.
         */
        @Option(name = "--ssl-cipher-suites", usage = "Sets the ssl cipher suites")
        protected String[] cipherSuites = new String[]{
                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", // HTTP2 compliant
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        };

        /**
         * 8443 sits beside the plain HTTP default of 8080.
         */
        @Option(name = "--ssl-port", usage = "Sets the ssl port")
        protected int port = 8443;

        public boolean enabled() {
            return enabled;
        }

        public Path keystorePath() {
            return keystorePath;
        }

        public String keystorePassword() {
            return keystorePassword;
        }

        public String[] cipherSuites() {
            return cipherSuites;
        }

        public int port() {
            return port;
        }
    }

    /**
     * The JSON key is node.
     */
    protected NodeConfig node = new NodeConfig();

    public NodeConfig node() {
        return node;
    }

    /**
     * Like the Bloom filter section, this one is on by default.
     */
    public static class NodeConfig extends ConfigurationSection {

        @Option(name = "--with-node", usage = "Enables the node server for baqend script execution")
        protected boolean enabled = true;

        /**
         * Per the usage text, 0 asks for a random port, so code that reads port() then sees 0, not
         * the port actually chosen.
         */
        @Option(name = "--node-port", usage = "The port listen to new incoming node connections, use 0 to start the node on a random port")
        protected int port = 8081;

        /**
         * Null by default. Callers decide what to run when no command is configured.
         */
        @Option(name = "--node-cmd", usage = "The command used to start the node server, the working dir is set to the nodeModules folder")
        protected String runCommand = null;

        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes.
         */
        @Option(name = "--node-max-upload-size", usage = "The maximum upload size allowed to upload directly to node modules")
        protected int maxUploadSize = 8 * 1024 * 1024;

        public boolean enabled() {
            return enabled;
        }

        public int port() {
            return port;
        }

        public String runCommand() {
            return runCommand;
        }

        public int maxUploadSize() {
            return maxUploadSize;
        }
    }

    /**
     * The JSON key is state.
     */
    protected StateConfig state = new StateConfig();

    public StateConfig state() {
        return state;
    }

    /**
     * Every field has a flag; the timeouts are plain millisecond counts stored as long.
     */
    public static class StateConfig extends ConfigurationSection {

        /**
         * The default is an opaque file URI with a relative path. It is built here with
         * URI.create, so the URI adapter does not resolve it; the relative resolution the usage
         * text describes happens elsewhere.
         */
        @Option(name = "--state-location", usage = "Location to maintains the shared server state, can be one of:\n" +
                "memory:/               - for in memory storage only. State will be lost if server restarts!\n" +
                "file:data/state.json   - for file based storage. State will be persisted into the file. Relative paths will be resolved to the app dir\n" +
                "redis://localhost:6379 - for redis based storage. The state will be maintained in redis and can be shared between multiple quavilor server instances.")
        protected URI location = URI.create("file:data/state.json");

        /**
         * 30000 ms, the same as commitPhaseTimeout.
         */
        @Option(name = "--state-publish-timeout", usage = "The timeout to wait before a pending state will be rejected")
        protected long publishTimeout = 30000;

        /**
         * With the defaults, a full prepare plus commit may take up to 10000 + 30000 = 40000 ms.
         */
        @Option(name = "--state-prepare-phase-timeout", usage = "The prepare timeout used by state updates which are propagated via 2PC")
        protected long preparePhaseTimeout = 10000;

        @Option(name = "--state-commit-phase-timeout", usage = "The commit timeout used by state updates which are propagated via 2PC")
        protected long commitPhaseTimeout = 30000;

        /**
         * 300000 ms is 5 minutes, ten times the default commit phase timeout.
         */
        @Option(name = "--state-schema-update-timeout", usage = "The schema timeout used to apply any schema changes in the database")
        protected long schemaUpdateTimeout = 300000;

        /**
         * 5 minutes is 300,000 ms, the same value schemaUpdateTimeout spells out as a literal.
         */
        @Option(name = "--state-node-unhealthy-timeout", usage = "The node termination timeout, that is used to detect disconnected servers")
        protected long nodeUnhealthyTimeout = Duration.ofMinutes(5).toMillis();

        public URI location() {
            return location;
        }

        public long preparePhaseTimeout() {
            return preparePhaseTimeout;
        }

        public long commitPhaseTimeout() {
            return commitPhaseTimeout;
        }

        public long publishTimeout() {
            return publishTimeout;
        }

        public long schemaUpdateTimeout() {
            return schemaUpdateTimeout;
        }

        public long nodeUnhealthyTimeout() {
            return nodeUnhealthyTimeout;
        }
    }

    /**
     * The JSON key is transaction.
     */
    protected TransactionConfig transaction = new TransactionConfig();

    public TransactionConfig transaction() {
        return transaction;
    }

    /**
     * Declares no fields of its own, so any keys under transaction in the JSON find no match and
     * Gson skips them.
     */
    public static class TransactionConfig extends ConfigurationSection {
    }

    /**
     * The JSON key is mongo.
     */
    protected MongoConfig mongo = new MongoConfig();

    public MongoConfig mongo() {
        return mongo;
    }

    /**
     * Every field has a flag. servers is an array, so a JSON array replaces the single default
     * server instead of adding to it.
     */
    public static class MongoConfig extends ConfigurationSection {

        @Option(name = "--with-mongo", usage = "Enables the mongo binding")
        protected boolean enabled = false;

        @Option(name = "--mongo-standalone", usage = "Indicates if mongo runs in a single server or cluster mode")
        protected boolean standalone = true;

        @Option(name = "--mongo-servers", usage = "One or more mongo servers to connect to")
        protected URI[] servers = new URI[]{
                URI.create("tcp://mongo:27017")
        };

        @Option(name="--mongo-max-connections", usage="The max number of connections the client opens to the MongoDB instance.")
        protected int maxConnections = 300;

        /**
         * Held as free text with the default MAJORITY. Nothing in this class checks the value.
         */
        @Option(name="--mongo-write-concern", usage="Configures the write concern value for MongoDB. Default 1.")
        protected String writeConcern = "MAJORITY";

        /**
         * The underscore is a Java digit separator: 30_000 is 30000 ms, 30 seconds.
         */
        @Option(name="--mongo-write-concern-timeout", usage="Sets the timeout for write concern in milliseconds. Default 30 sec.")
        protected int writeConcernTimeout = 30_000;

        public int maxConnections() {
            return maxConnections;
        }

        public String writeConcern() {
            return writeConcern;
        }

        public int writeConcernTimeout() {
            return writeConcernTimeout;
        }

        public boolean enabled() {
            return enabled;
        }

        public boolean standalone() {
            return standalone;
        }

        public URI[] servers() {
            return servers;
        }
    }

    /**
     * The JSON key is query.
     */
    protected QueryConfig query = new QueryConfig();

    public QueryConfig query() {
        return query;
    }

    /**
     * Both limits have flags. Their accessors use get-prefixed names, unlike most sections.
     */
    public static class QueryConfig extends ConfigurationSection {

        @Option(name = "--query-result-size", usage = "The maximum allowed number of items returned with a query result")
        protected int maxResultSize = 500;

        public int getMaxResultSize() {
            return maxResultSize;
        }

        /**
         * 30000 ms is 30 seconds per query.
         */
        @Option(name = "--query-time-limit", usage = "Maximum execution time for a single query in ms")
        protected int maxQueryTime = 30000;

        public int getMaxQueryTime() {
            return maxQueryTime;
        }
    }

    /**
     * The JSON key is gridfs.
     */
    protected GridFsConfig gridfs = new GridFsConfig();

    public GridFsConfig gridfs() {
        return gridfs;
    }

    /**
     * Mirrors MongoConfig's enabled, standalone and servers settings but keeps its own values, so
     * changing MongoConfig does not change these.
     */
    public static class GridFsConfig extends ConfigurationSection {

        @Option(name = "--with-gridfs", usage = "Enables the gridfs binding")
        protected boolean enabled = false;

        @Option(name = "--gridfs-standalone", usage = "Indicates if mongo runs in a single server or cluster mode")
        protected boolean standalone = true;

        /**
         * A separate array from MongoConfig.servers, even though both defaults name the same host
         * and port.
         */
        @Option(name = "--gridfs-servers", usage = "One or more mongo servers to connect to")
        protected URI[] servers = new URI[]{
                URI.create("tcp://mongo:27017")
        };

        /**
         * 16 * 1024 = 16,384 bytes per chunk.
         */
        @Option(name = "--gridfs-chunk-size", usage = "The chunk size of an gridfs chunk in bytes")
        protected int chunkSize = 16 * 1024;

        /**
         * The number of items fetched per read batch. It is an int with no range check.
         */
        @Option(name = "--gridfs-batch-size", usage = "The batch size while reading from gridfs")
        protected int batchSize = 64;

        public boolean enabled() {
            return enabled;
        }

        public boolean standalone() {
            return standalone;
        }

        public URI[] servers() {
            return servers;
        }

        public int chunkSize() {
            return chunkSize;
        }

        public int batchSize() {
            return batchSize;
        }
    }

    /**
     * The JSON key is redis.
     */
    protected RedisConfig redis = new RedisConfig();

    public RedisConfig redis() {
        return redis;
    }

    /**
     * Holds the on switch and the list of servers for the Redis binding.
     */
    public static class RedisConfig extends ConfigurationSection {

        @Option(name = "--with-redis", usage = "Enables the redis binding")
        protected boolean enabled = false;

        /**
         * One default server; a JSON array or the flag replaces it.
         */
        @Option(name = "--redis-servers", usage = "One or more redis servers to connect to")
        protected URI[] servers = new URI[]{
                URI.create("tcp://redis:6379")
        };

        public boolean enabled() {
            return enabled;
        }

        public URI[] servers() {
            return servers;
        }
    }

    /**
     * The JSON key is sns.
     */
    protected SNSConfig sns = new SNSConfig();

    public SNSConfig sns() {
        return sns;
    }

    /**
     * Access key and secret default to null, so readers must handle missing credentials.
     */
    public static class SNSConfig extends ConfigurationSection {

        @Option(name = "--with-sns", usage = "Enables the sns binding")
        protected boolean enabled = false;

        @Option(name = "--sns-access-key", usage = "The AWS access key")
        protected String accessKey = null;

        @Option(name = "--sns-access-secret", usage = "The AWS access key")
        protected String accessSecret = null;

        /**
         * Unlike S3Config, where region defaults to null, this section has a concrete default
         * region.
         */
        @Option(name = "--sns-region", usage = "The AWS region name")
        protected String region = "eu-central-1";

        public boolean enabled() {
            return enabled;
        }

        public String accessKey() {
            return accessKey;
        }

        public String accessSecret() {
            return accessSecret;
        }

        public String region() {
            return region;
        }
    }

    /**
     * The JSON key is s3.
     */
    protected S3Config s3 = new S3Config();

    public S3Config s3() {
        return s3;
    }

    /**
     * Has an enabled field but no accessor for it, so enabled can only be read from within this
     * class.
     */
    public static class S3Config extends ConfigurationSection {

        @Option(name = "--with-s3", usage = "Enables the s3 binding")
        protected boolean enabled = false;

        @Option(name = "--s3-access-key", usage = "The AWS access key")
        protected String accessKey = null;

        @Option(name = "--s3-access-secret", usage = "The AWS access secret")
        protected String accessSecret = null;

        /**
         * Null by default, unlike SNSConfig.region.
         */
        @Option(name = "--s3-region", usage = "The AWS region name")
        protected String region = null;

        @Option(name = "--s3-bucket", usage = "The AWS s3 bucket name")
        protected String bucket = null;

        /**
         * Null by default, so no prefix is used unless one is set.
         */
        @Option(name = "--s3-prefix", usage = "The AWS s3 prefix used for all files")
        protected String prefix = null;

        /**
         * These are boxed Integers, so an explicit null in the JSON sets them to null, and a
         * caller that unboxes them would throw. Defaults: 5 * 1024 * 1024 = 5,242,880 bytes for
         * uploads and 16 * 1024 * 1024 = 16,777,216 bytes for downloads.
         */
        protected Integer multipartUploadPackageSize = 5 * 1024 * 1024;
        protected Integer multipartDownloadPackageSize = 16 * 1024 * 1024;

        public String accessKey() {
            return accessKey;
        }

        public String accessSecret() {
            return accessSecret;
        }

        public String bucket() {
            return bucket;
        }

        public String region() {
            return region;
        }

        public String prefix() {
            return prefix;
        }

        public Integer multipartUploadPackageSize() {
            return multipartUploadPackageSize;
        }

        public Integer multipartDownloadPackageSize() {
            return multipartDownloadPackageSize;
        }
    }

    /**
     * The JSON key is file.
     */
    protected FileConfig file = new FileConfig();

    public FileConfig file() {
        return file;
    }

    /**
     * Has no flags, so the file path can be set only through the JSON object file.
     */
    public static class FileConfig extends ConfigurationSection {

        /**
         * This is a String, not a Path, so the Path adapter does not resolve it against baseDir.
         */
        protected String filePath = "./file";

        public String filePath() {
            return filePath;
        }
    }

    /**
     * The JSON key is storm.
     */
    protected StormConfig storm = new StormConfig();

    public StormConfig storm() {
        return storm;
    }

    public static class StormConfig extends ConfigurationSection {

        @Option(name = "--with-storm", usage = "Starts a local storm instance")
        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is log.
     */
    protected LogConfig log = new LogConfig();

    public LogConfig log() {
        return log;
    }

    /**
     * path and level both have flags; path goes through the Path adapter when read from JSON.
     */
    public static class LogConfig extends ConfigurationSection {

        /**
         * Null by default, so callers must handle the case where no log path is configured.
         */
        @Option(name = "--log-path", usage = "Configures the path where application logs should be written to. Relative paths are resolved to the app base dir.")
        protected Path path = null;

        public Path path() {
            return path;
        }

        /**
         * Stored as free text. The usage text lists the accepted names, but nothing here checks
         * that the value is one of them.
         */
        @Option(name = "--log-level", usage = "The log level. One of [all, error, warn, info, debug, trace, off")
        protected String level = "info";

        public String level() {
            return level;
        }
    }

    /**
     * The JSON key is elasticsearch.
     */
    protected ElasticSearchConfig elasticsearch = new ElasticSearchConfig();

    public ElasticSearchConfig elasticsearch() {
        return elasticsearch;
    }

    /**
     * Holds only an on switch, off by default.
     */
    public static class ElasticSearchConfig extends ConfigurationSection {

        @Option(name = "--with-elasticsearch", usage = "Enables the elastic search binding")
        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is dynamodb.
     */
    protected DynamodbConfig dynamodb = new DynamodbConfig();

    public DynamodbConfig dynamodb() {
        return dynamodb;
    }

    public static class DynamodbConfig extends ConfigurationSection {

        @Option(name = "--with-dynamodb", usage = "Enables the dynamodb binding")
        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is postgres.
     */
    protected PostgresConfig postgres = new PostgresConfig();

    public PostgresConfig postgres() {
        return postgres;
    }

    public static class PostgresConfig extends ConfigurationSection {

        @Option(name = "--with-postgres", usage = "Enables the postgres binding")
        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is cassandra.
     */
    protected CassandraConfig cassandra = new CassandraConfig();

    public CassandraConfig cassandra() {
        return cassandra;
    }

    public static class CassandraConfig extends ConfigurationSection {

        @Option(name = "--with-cassandra", usage = "Enables the cassandra binding")
        protected boolean enabled = false;

        public boolean enabled() {
            return enabled;
        }
    }

    /**
     * The JSON key is nsql.
     */
    protected NsqlConfig nsql = new NsqlConfig();

    public NsqlConfig nsql() {
        return nsql;
    }

    /**
     * Every field has a flag. setTypeMappingFile and setNoOfDecimalPlaces let code change two of
     * the values after parsing.
     */
    public static class NsqlConfig extends ConfigurationSection {

        @Option(name = "--with-nsql", usage = "Enables the nosql binding")
        protected boolean enabled = false;

        /**
         * The default text is local@localhost. It is kept as a String, not a URI, so no adapter
         * parses or resolves it.
         */
        @Option(name = "--nsql-url", usage = "Configures the nosql connection url for the db")
        protected String url = "local@localhost";

        @Option(name = "--nsql-username", usage = "Configures the username to use to connect to the db")
        protected String username = null;

        @Option(name = "--nsql-password", usage = "Configures the password to use to connect to the db")
        protected String password = null;

        @Option(name = "--nsql-createSystemFields", usage = "Enables System Fields Creation")
        protected boolean createSystemFields = false;

        /**
         * Free text with the default JPA. It is not checked against a list in this class.
         */
        @Option(name = "--nsql-dbType", usage = "Configure Character encoding and decoding based on db type")
        protected String dbType = "JPA";

        @Option(name = "--nsql-typeMappingFile", usage = "nsql type to quavilor type file name")
        protected String typeMappingFile = "";

        @Option(name = "--nsql-createDb", usage = "Create the db on system startup if it does not exist")
        protected boolean createDb = false;

        /**
         * There is no initializer, so this stays 0 until the option, the JSON or
         * setNoOfDecimalPlaces sets it.
         */
        @Option(name = "--nsql-noOfDecimalPlaces", usage = "Configures the number of decimal places to be displayed")
        protected int noOfDecimalPlaces;

        public boolean isCreateSystemFields() {
            return createSystemFields;
        }

        public boolean enabled() {
            return enabled;
        }

        public String url() {
            return url;
        }

        public String username() {
            return username;
        }

        public String password() {
            return password;
        }

        public String getDbType() {
            return dbType;
        }

        public String typeMappingFile() {
            return typeMappingFile;
        }

        /**
         * Replaces the file name set by the flag or the JSON; typeMappingFile() returns the new
         * value afterwards.
         */
        public void setTypeMappingFile(String file) {
            typeMappingFile = file;
        }

        public boolean isCreateDb() {
            return createDb;
        }

        public int getNoOfDecimalPlaces() {
            return noOfDecimalPlaces;
        }

        /**
         * No range check, so a negative count is stored as given.
         */
        public void setNoOfDecimalPlaces(int noOfDecimalPlaces) {
            this.noOfDecimalPlaces = noOfDecimalPlaces;
        }
    }

    /**
     * The JSON key is mail.
     */
    protected MailConfig mail = new MailConfig();

    public MailConfig mail() {
        return mail;
    }

    /**
     * username and password have no initializer, so they are null until set. rateLimit defaults to
     * 5.
     */
    public static class MailConfig extends ConfigurationSection {

        @Option(name = "--with-mail", usage = "Enables the mail binding")
        protected boolean enabled = false;

        @Option(name = "--mail-username", usage = "API username")
        protected String username;

        @Option(name = "--mail-password", usage = "API password")
        protected String password;

        public String username() {
            return username;
        }

        public String password() {
            return password;
        }

        /**
         * Declared after the username and password accessors, but Gson and args4j bind it by field
         * name, so its position in the class does not matter.
         */
        @Option(name = "--mail-rate-limit", usage = "Rate limit for mail requests")
        protected int rateLimit = 5;

        public int rateLimit() {
            return rateLimit;
        }

        public boolean enabled() {
            return enabled;
        }

    }
}
