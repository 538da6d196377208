/*
 * Keeps the cluster-wide state (runtime configuration, code, schema, file bucket ACLs, caching id
 * and subscriber counts) in a pub/sub coordinator, and fans the coordinator's broadcasts out to
 * local listeners. configure() picks the coordinator from the state URI scheme and registers one
 * handler per key. Each handler runs on the Jetty pool and turns a message into listener calls.
 * Configuration changes go through a two-phase protocol: updateConfiguration writes a prepare key
 * and then a commit key, and onConfigPrepareKey, onConfigCommitKey and abortUpdateConfiguration
 * drive the matching steps on every node. ready() must follow start() so that loadState can replay
 * the stored state to all listeners. Any unrecoverable error ends the process through onError.
 */
package info.quavilor.server.services;

import broadcast.BroadcastMessage;
import broadcast.Coordinator;
import broadcast.MachineId;
import broadcast.MemoryCoordinator;
import broadcast.RedisCoordinator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.conversion.format.JsonFormat;
import info.quavilor.rest.error.Conflict;
import info.quavilor.rest.error.PreconditionFailed;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.listeners.BucketAclUpdateListener;
import info.quavilor.server.services.listeners.CachingIdUpdateListener;
import info.quavilor.server.services.listeners.CodeUpdateListener;
import info.quavilor.server.services.listeners.ConfigurationUpdateListener;
import info.quavilor.server.services.listeners.ConnectionStatusListener;
import info.quavilor.server.services.listeners.ReadyListener;
import info.quavilor.server.services.listeners.SchemaSpecsListener;
import info.quavilor.server.services.listeners.SubscriberChangeListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StateService manages all global and persistent state like the schema, code and configuration.
 * This information can be queried and updated by every code running on the Quavilor cluster in a
 * concurrent and transactional manner.
 * The state is synchronised through a pub/sub coordinator.
 */
public class StateService extends Service {
    public static final String CONFIG_PREPARE_KEY = "/config/prepare";
    public static final String CONFIG_COMMIT_KEY = "/config/commit";
    /**
     * Matches every key below the code bucket path. Used both to route code broadcasts and to read
     * all code at once in getAllCodes.
     */
    public static final Pattern CODE_KEY = Pattern.compile("^" + Bucket.BucketType.code.path() + "/.*");
    /**
     * Matches only keys exactly two levels below the code path whose last segment is the module
     * type. getAllMethodResources uses it to list module resources without loading their code.
     */
    public static final Pattern CODE_METHOD_PATTERN = Pattern
        .compile("^" + Bucket.BucketType.code.path() + "/[^/]*/" + CodeType.MODULE.getType() + "$");
    /**
     * Matches one segment directly under the file bucket path, which is the key form
     * updateBucketAcl writes. Deeper keys are not routed to onBucketAclKey.
     */
    public static final Pattern BUCKET_KEY = Pattern.compile("^" + Bucket.BucketType.file.path() + "/[^/]*$");
    public static final String SCHEMA_KEY = "/schema";
    public static final String SCHEMA_UPDATE_KEY = SCHEMA_KEY + "/update";
    public static final String SCHEMA_MUTEX_KEY = SCHEMA_KEY + "/mutex";
    public static final String CACHING_ID_KEY = "/caching/id";
    private static final Logger LOG = LoggerFactory.getLogger(StateService.class);
    public static final String SUBSCRIPTION_STATUS_KEY = "/subscription/status";
    public static final String SUBSCRIBER_STATUS_HELLO_MESSAGE = "HELLO";
    public static final String SUBSCRIBER_STATUS_BYE_MESSAGE = "BYE";

    /**
     * Ends with a slash, unlike the other keys. The same string is used to register the handler
     * and to publish in publishRevalidationStatus, so the two stay in step.
     */
    public static final String REVALIDATION_STATUS_UPDATE_KEY = "/revalidation/update/";
    /**
     * Shared parser for the configuration JSON handled in onConfigPrepareKey and
     * abortUpdateConfiguration.
     */
    private final JsonParser jsonParser = new JsonParser();
    /**
     * Private single daemon thread. It runs the delayed configuration aborts and the schema mutex
     * renewals, so these tasks run one at a time. Being a daemon thread, it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "StateServiceWorker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs every coordinator message handler, so listener work never runs on the coordinator's own
     * threads.
     */
    private final QueuedThreadPool pool;
    /**
     * Copy-on-write sets, so a listener added while a broadcast is iterating does not disturb the
     * iteration. Adding the same listener twice has no effect.
     */
    private final Set<CodeUpdateListener> codeListeners = new CopyOnWriteArraySet<>();
    private final Set<ConfigurationUpdateListener> configListeners = new CopyOnWriteArraySet<>();
    private final Set<BucketAclUpdateListener> fileBucketAclListeners = new CopyOnWriteArraySet<>();
    private final Set<SchemaSpecsListener> schemaSpecListeners = new CopyOnWriteArraySet<>();
    private final Set<ReadyListener> readyListeners = new CopyOnWriteArraySet<>();
    private final Set<ConnectionStatusListener> connectionStatusListeners = new CopyOnWriteArraySet<>();
    private final Set<CachingIdUpdateListener> cachingIdListeners = new CopyOnWriteArraySet<>();
    private final Set<RevalidationStatusListener> revalidationStatusListeners = new CopyOnWriteArraySet<>();
    /**
     * Injected scheduler that is handed to the Redis coordinator for auto termination. It is
     * separate from the private executor above.
     */
    private final ScheduledExecutorService exec;
    /**
     * Only a single subscriber-count listener is held. A later subscribe replaces the earlier one,
     * and unsubscribe sets it to null.
     */
    private SubscriberChangeListener subscriberChangeListener = null;
    /**
     * Set once in configure, before configureCoordinator reads nodeUnhealthyTimeout from it for
     * Redis. Every timeout in this class comes from here.
     */
    private volatile QuavilorConfiguration.StateConfig stateConfig;
    private volatile Coordinator coordinator;
    /**
     * Null until a configuration is committed, either through commitConfigurationUpdate or through
     * the equal-configuration branch of onConfigurationUpdate.
     */
    private volatile RuntimeConfiguration configuration;

    @Inject
    public StateService(QueuedThreadPool pool, ScheduledExecutorService exec) {
        this.pool = pool;
        this.exec = exec;
    }

    public Coordinator getCoordinator() {
        return this.coordinator;
    }

    @Override
    public void configure(QuavilorConfiguration configuration) throws Exception {
        // Must be assigned before configureCoordinator, because the Redis branch reads
        // stateConfig.
        stateConfig = configuration.state();
        configureCoordinator(stateConfig.location(), configuration.app());
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
        this.configuration = newConfiguration;
    }

    /**
     * @return a snapshot of the last committed configuration.
     */
    public RuntimeConfiguration getConfiguration() {
        // Requires that a configuration has already been committed. Before loadState has run, the
        // field is null.
        return configuration.copy();
    }

    /**
     * Adds a listener for the short lived two phase commit (2PC) which is used to update the
     * configuration on every machine of the Quavilor cluster.
     *
     * @param listener
     *     which will participate in the 2PC protocol whenever the configuration is updated.
     * @throws IllegalStateException
     *     if the {@link StateService} was already started.
     */
    public void subscribeOnConfigurationUpdate(ConfigurationUpdateListener listener) {
        // Configuration listeners take part in the 2PC. They must all be present before the
        // coordinator can deliver prepare or commit messages, so late registration is refused.
        if (isStarted()) {
            throw new IllegalStateException("The StateService is already started.");
        }
        configListeners.add(listener);
    }

    private void configureCoordinator(URI stateLocation, String app) {
        // Registering the handlers twice would deliver every message twice, so a second
        // configuration is rejected.
        if (coordinator != null) {
            throw new IllegalStateException("Service already configured.");
        }
        switch (stateLocation.getScheme()) {
            case "memory":
                LOG.info("Use memory base coordinator.");
                coordinator = new MemoryCoordinator();
                break;
            case "file":
                // For a URI such as file:state, the scheme-specific part is the relative path. It
                // is resolved against BASE_PATH and backs a persistent MemoryCoordinator.
                String path = stateLocation.getSchemeSpecificPart();
                if (path == null || path.isEmpty()) {
                    throw new IllegalArgumentException("Coordinator persistent path " + stateLocation.getPath() + " is invalid.");
                }
                LOG.info("Use persistent base coordinator: " + stateLocation);
                coordinator = new MemoryCoordinator(QuavilorConfiguration.BASE_PATH.resolve(path).toString());
                break;
            case "redis":
                String host = stateLocation.getHost();
                int port = stateLocation.getPort();
                // URI.getPort returns -1 when no port is given, so the standard Redis port 6379 is
                // used instead.
                if (port == -1) {
                    port = 6379;
                }
                // The app name plus a slash is passed as a prefix, and the host name serves as the
                // machine id.
                RedisCoordinator redisCoordinator = new RedisCoordinator(host, port, 50, app + '/', MachineId::HOST_NAME);
                redisCoordinator.enableAutoTermination(exec, stateConfig.nodeUnhealthyTimeout(), TimeUnit.MILLISECONDS);
                redisCoordinator.onError(() -> {
                    LOG.error("Coordinator onError was called");
                    onError(null);
                });
                // After a Redis reconnect, loadState replays the stored configuration, schema,
                // code and caching id, so listeners catch up on changes they missed while the
                // connection was down.
                redisCoordinator.onReconnected(this::loadState);
                coordinator = redisCoordinator;
                break;
            default:
                throw new IllegalArgumentException(stateLocation.getScheme() + " is not supported.");
        }
        // Coordinator failures are treated as fatal, like every other error routed to onError.
        coordinator.onFailure(this::onError);
        // Each registration hands the message to the Jetty pool and returns the future. Only the
        // schema and revalidation handlers attach an exceptionally stage, which logs failures
        // instead of leaving them in the future.
        coordinator.register(CONFIG_PREPARE_KEY,
            message -> CompletableFuture.runAsync(() -> onConfigPrepareKey(message), pool));
        coordinator.register(CONFIG_COMMIT_KEY,
            message -> CompletableFuture.runAsync(() -> onConfigCommitKey(message), pool));
        coordinator.register(CODE_KEY,
            message -> CompletableFuture.runAsync(() -> onCodeKey(message), pool));
        coordinator.register(SCHEMA_KEY,
            message -> CompletableFuture.runAsync(() -> onSchemaKey(message), pool)
                .exceptionally(e -> {
                    LOG.error("Error greeting: " + e.getMessage());
                    return null;
                }));
        coordinator.register(BUCKET_KEY,
            message -> CompletableFuture.runAsync(() -> onBucketAclKey(message), pool));
        coordinator.register(SUBSCRIPTION_STATUS_KEY,
            message -> CompletableFuture.runAsync(() -> onSubscriberKey(message), pool));
        coordinator.register(CACHING_ID_KEY,
            message -> CompletableFuture.runAsync(() -> onCachingIdKey(message), pool));
        coordinator.register(REVALIDATION_STATUS_UPDATE_KEY,
            message -> CompletableFuture.runAsync(() -> onRevalidationUpdateKey(message), pool)
                .exceptionally(e -> {
                    LOG.error("Error during revalidation status update", e);
                    return null;
                }));

    }

    private void onRevalidationUpdateKey(BroadcastMessage msg) {
        // Passes the raw JSON payload on unchanged to each revalidation listener.
        LOG.debug("Got revalidation job update " + msg.getId() + ", " + msg.getKey() + "," + msg.getMessage());
        revalidationStatusListeners.forEach(listener -> listener.onRevalidationStatusUpdate(msg.getMessage()));
    }

    /**
     * Synchronized, so overlapping HELLO and BYE messages are counted one after another.
     */
    private synchronized void onSubscriberKey(BroadcastMessage msg) {
        if (subscriberChangeListener == null) {
            return;
        }
        String message = msg.getMessage();
        switch (message) {
            // A BYE waits five seconds and then falls through to the same counting path as HELLO.
            // Any other message is ignored.
            case SUBSCRIBER_STATUS_BYE_MESSAGE:
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ignored) {
                }
            case SUBSCRIBER_STATUS_HELLO_MESSAGE:
                break;
            default:  return;
        }
        LOG.info("Getting Msg {}", message);
        LOG.info("Coordinator is {}", coordinator);
        // The count is the coordinator's number of active subscriptions on the status key, not a
        // tally of the HELLO and BYE messages seen.
        final int count = coordinator.getActiveSubscriptionsCount(SUBSCRIPTION_STATUS_KEY);
        LOG.info("Active Subscriber Count is {}", count);

        LOG.info("Sending count to subscribers");
        // The field is read again after the possible five-second wait, because
        // unsubscribeOnSubscriberCountUpdate may have cleared it in the meantime.
        SubscriberChangeListener listener = subscriberChangeListener;
        if (listener == null) {
            return;
        }
        listener.onSubscriptionChange(count);
    }

    @Override
    protected void doStart() throws Exception {
        coordinator.start();
    }

    @Override
    protected void doStop() throws Exception {
        // The coordinator is stopped first, then close() terminates it and sets it to null. After
        // that, every method that uses the coordinator fails.
        coordinator.stop();
        close();
    }

    public String getCachingId() {
        return coordinator.get(CACHING_ID_KEY);
    }

    public void setCachingId(String newId) {
        // The new id is written unconditionally and broadcast, which reaches onCachingIdKey on
        // every node.
        coordinator.swapAndPublish(StateService.CACHING_ID_KEY, current -> newId);
    }

    public void close() {
        if (coordinator != null) {
            coordinator.terminate();
            coordinator = null;
        }
    }

    /**
     * Meant to be called after start(), because it reads from the running coordinator.
     */
    public void ready() {
        loadState();
    }

    private void loadState() {
        try {
            // The configuration is applied first so that listeners are configured before they
            // receive schema, code and the other notifications. With no commit key yet, a fresh
            // configuration with a random revision is pushed through the full 2PC.
            String config = coordinator.get(CONFIG_COMMIT_KEY);
            if (config == null) {
                updateConfiguration(new RuntimeConfiguration(new Version(UUID.randomUUID().toString())));
            } else {
                onConfigurationUpdate(RuntimeConfiguration.parse(config));
            }
            for (SchemaSpecsListener listener : schemaSpecListeners) {
                listener.onSpecsChange(getSchemaSpecs());
            }
            for (CodeUpdateListener listener : codeListeners) {
                listener.codeUpdates(getAllCodes());
            }
            // Bucket ACLs are not reloaded. Listeners are told to drop what they hold and fetch
            // ACLs again on demand.
            for (BucketAclUpdateListener listener : fileBucketAclListeners) {
                listener.bucketAclInvalidate();
            }
            for (ConnectionStatusListener listener : connectionStatusListeners) {
                listener.onConnected();
            }
            for (CachingIdUpdateListener listener : cachingIdListeners) {
                listener.onCachingIdUpdate(getCachingId());
            }
            // Ready listeners come last, after everything else has been delivered.
            for (ReadyListener listener : readyListeners) {
                listener.onReady();
            }
        } catch (Exception e) {
            // A failure at any step is fatal, including a failed first configuration update.
            onError(e);
        }
    }

    public void subscribeOnReady(ReadyListener listener) {
        readyListeners.add(listener);
    }

    public RuntimeConfiguration updateConfiguration(RuntimeConfiguration configuration) throws RestException {
        // The caller's revision is the one it expects to replace. The configuration gets a fresh
        // random revision and carries both revisions in its JSON. Other nodes read
        // expectedRevision from it in onConfigPrepareKey.
        if (configuration.getRevision().isSpecial()) {
            throw new IllegalArgumentException("Special version are not allowed.");
        }
        Version expectedRevision = configuration.getRevision();
        JsonObject config = configuration.toJson();
        Version newRevision = new Version(UUID.randomUUID().toString());
        config.addProperty("revision", newRevision.getAsString());
        config.addProperty("expectedRevision", expectedRevision.getAsString());
        // Rejects the update when the local committed revision differs. For example, if two
        // clients both read revision A, the one whose update commits as B makes the other fail
        // here.
        if (this.configuration != null && this.configuration.getRevision().neq(expectedRevision)) {
            throw new PreconditionFailed("Configuration revision is outdated.");
        }

        // A one-element array lets the swap lambda report the revision it found in the prepare key
        // back to the catch block.
        final Version[] preparedRevision = new Version[1];
        try {
            // Phase one: claims the prepare key only if it is empty. An occupied key means another
            // update is still in flight.
            CompletableFuture<String> future = coordinator.swapAndPublish(CONFIG_PREPARE_KEY, currentValue -> {
                if (currentValue != null) {
                    preparedRevision[0] = RuntimeConfiguration.parse(currentValue).getRevision();
                    throw new Conflict("Another configuration update is in progress.");
                }
                return config.toString();
            });
            future.get(stateConfig.preparePhaseTimeout(), TimeUnit.MILLISECONDS);
        } catch (Conflict e) {
            // The competing update is given twice the prepare timeout to finish. After that, it is
            // aborted against the caller's expected revision, which releases a prepare key left
            // behind by a crashed node.
            executor.schedule(() -> abortUpdateConfiguration(expectedRevision, preparedRevision[0]),
                stateConfig.preparePhaseTimeout() * 2L, TimeUnit.MILLISECONDS);
            throw e;
        } catch (TimeoutException e) {
            // If prepare times out or fails, the commit key's revision is bumped so that this
            // update can no longer commit, and the prepare key is cleared.
            abortUpdateConfiguration(expectedRevision, newRevision);
            throw new ServiceUnavailable("The configuration update timed out.", e);
        } catch (InterruptedException | ExecutionException e) {
            abortUpdateConfiguration(expectedRevision, newRevision);
            throw new RuntimeException(e);
        }

        try {
            // Phase two: writes the commit key only while its revision still equals the expected
            // one. If an abort has already replaced the revision, this fails with Conflict.
            CompletableFuture<String> future = coordinator.swapAndPublish(CONFIG_COMMIT_KEY, currentValue -> {
                if (currentValue != null) {
                    Version committedRevision = RuntimeConfiguration.parse(currentValue).getRevision();
                    if (!expectedRevision.equals(committedRevision)) {
                        throw new Conflict("The configuration update was aborted.");
                    }
                }
                return config.toString();
            });
            future.get(stateConfig.commitPhaseTimeout(), TimeUnit.MILLISECONDS);
            // Returns whatever the local configuration field holds once the commit future has
            // completed.
            return this.configuration;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new ServiceUnavailable("The configuration was not completely applied.");
        } finally {
            // The prepare key written in phase one carries newRevision, so cleanUpPrepareKey only
            // removes it if no other update has claimed it since.
            if (!expectedRevision.isNone()) {
                cleanUpPrepareKey(newRevision);
            }
        }
    }

    /**
     * Deletes the prepare key only when it still holds the given revision. A missing or different
     * value ends in IllegalStateException, which is swallowed, so a key that is already gone or
     * was reclaimed is left alone.
     */
    private void cleanUpPrepareKey(Version expectedRevision) {
        try {
            coordinator.swapAndPublish(CONFIG_PREPARE_KEY, currentValue -> {
                if (currentValue != null) {
                    Version committedRevision = RuntimeConfiguration.parse(currentValue).getRevision();
                    if (committedRevision.equals(expectedRevision)) {
                        return null;
                    }
                }
                throw new IllegalStateException("The prepare key was cleaned already.");
            });
        } catch (IllegalStateException e) {
            LOG.debug("Suppressed exception while cleanup prepare key", e);
        }
    }

    /**
     * Aborts by replacing the revision in the committed config with newRevision, while keeping its
     * other fields. Any commit that still expects the old revision then fails. If the revision has
     * already moved on, the update has either committed or been aborted, and nothing is changed.
     * The prepare key is cleared in every case.
     */
    private void abortUpdateConfiguration(Version expectedRevision, Version newRevision) {
        try {
            coordinator.swapAndPublish(CONFIG_COMMIT_KEY, currentValue -> {
                JsonObject config = jsonParser.parse(currentValue).getAsJsonObject();
                Version committedRevision = new Version(config.get("revision").getAsString());
                if (!expectedRevision.equals(committedRevision)) {
                    throw new IllegalStateException("The configuration update was already aborted.");
                }
                config.addProperty("revision", newRevision.getAsString());
                return config.toString();
            });
        } catch (IllegalStateException e) {
            return;
        } finally {
            cleanUpPrepareKey(newRevision);
        }
    }

    private synchronized void onConfigPrepareKey(BroadcastMessage message) {
        // A null message is the broadcast of a cleared prepare key, so it is ignored, as is any
        // message arriving while this node is already prepared.
        if (!isPrepared() && message.getMessage() != null) {
            try {
                JsonObject config = jsonParser.parse(message.getMessage()).getAsJsonObject();
                Version expectedRevision = new Version(config.get("expectedRevision").getAsString());
                LOG.info("Prepare configuration update.");
                RuntimeConfiguration newConfiguration = RuntimeConfiguration.fromJson(config);
                for (ConfigurationUpdateListener listener : configListeners) {
                    listener.prepareConfigurationUpdate(newConfiguration);
                }
                // Every node schedules its own abort after the commit timeout. If the commit has
                // already landed, the revision check in abortUpdateConfiguration makes this a
                // no-op apart from cleaning the prepare key.
                executor.schedule(() -> abortUpdateConfiguration(expectedRevision, newConfiguration.getRevision()),
                    stateConfig.commitPhaseTimeout(), TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                onError(e);
            }
        }
    }

    private synchronized void onConfigCommitKey(BroadcastMessage message) {
        try {
            onConfigurationUpdate(RuntimeConfiguration.parse(message.getMessage()));
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
        // An equal configuration means only the abort path touched the commit key. The field is
        // replaced without notifying listeners.
        RuntimeConfiguration oldConfiguration = configuration;
        if (newConfiguration.equals(oldConfiguration)) {
            LOG.info("Abort configuration update.");
            this.configuration = newConfiguration;
        } else {
            // A node that missed the prepare broadcast, such as one in loadState, still runs
            // prepare before commit, so listeners always see the calls in that order.
            if (!isPrepared()) {
                LOG.info("Prepare configuration update.");
                for (ConfigurationUpdateListener listener : configListeners) {
                    listener.prepareConfigurationUpdate(newConfiguration);
                }
            }
            LOG.info("Commit configuration update.");
            for (ConfigurationUpdateListener listener : configListeners) {
                listener.commitConfigurationUpdate(newConfiguration);
            }
        }
        // Post-update notification runs only when isPrepared reports true at this point.
        if (isPrepared()) {
            for (ConfigurationUpdateListener listener : configListeners) {
                listener.postConfigurationUpdate(oldConfiguration, newConfiguration);
            }
        }
    }

    public String getCode(String codeKey) {
        return coordinator.get(codeKey);
    }

    public Map<String, String> getAllCodes() {
        return coordinator.getAll(CODE_KEY);
    }

    public Set<String> getAllMethodResources() {
        return coordinator.getKeys(CODE_METHOD_PATTERN);
    }

    public void subscribeOnCachingIdUpdate(CachingIdUpdateListener listener) {
        cachingIdListeners.add(listener);
    }

    public void subscribeOnCodeUpdate(CodeUpdateListener listener) {
        codeListeners.add(listener);
    }

    public void subscribeOnSubscriberCountUpdate(SubscriberChangeListener listener) {
        this.subscriberChangeListener = listener;
    }

    public boolean updateCode(String codeKey, String code) throws ServiceUnavailable {
        try {
            // The code is written unconditionally and broadcast to onCodeKey on every node.
            // Returns false if the publish is not confirmed within publishTimeout, and throws for
            // any other failure.
            CompletableFuture<String> future = coordinator.swapAndPublish(codeKey, current -> code);
            future.get(stateConfig.publishTimeout(), TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        } catch (Exception e) {
            throw new ServiceUnavailable("The code can't be updated.", e);
        }
    }

    private void onCodeKey(BroadcastMessage message) {
        // Passes the raw key and code to each listener. A null message is passed through as is.
        for (CodeUpdateListener listener : codeListeners) {
            listener.codeUpdate(message.getKey(), message.getMessage());
        }
    }

    public Coordinator.Mutex acquireSchemaMutex() {
        long timeout = stateConfig.schemaUpdateTimeout();
        Coordinator.Mutex mutex = coordinator.acquireMutex(SCHEMA_MUTEX_KEY, timeout);
        if (mutex != null) {
            // Renews at a tenth of the lease. For example, a 30000 ms timeout renews every 3000
            // ms, leaving nine renewals' worth of slack before the lease expires.
            long renewRate = timeout / 10L;
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(() -> {
                if (!mutex.renew(timeout)) {
                    LOG.warn("Schema mutex was not renewed.");
                    // An exception from a fixed-rate task suppresses all later runs, so a single
                    // failed renewal stops the renewal loop for good.
                    throw new CancellationException();
                }
            }, renewRate, renewRate, TimeUnit.MILLISECONDS);
            // The wrapper stops the renewal task before releasing the mutex, and forbids manual
            // renew because renewal is automatic.
            return new Coordinator.Mutex() {
                @Override
                public void release() {
                    future.cancel(false);
                    mutex.release();
                }

                @Override
                public boolean isReleased() {
                    return mutex.isReleased();
                }

                @Override
                public boolean renew(long timeout) {
                    throw new UnsupportedOperationException("The schema mutex will be auto renewed.");
                }
            };
        }
        // Null means the mutex is held elsewhere and could not be acquired within the timeout.
        return null;
    }

    public SchemaUpdate getSchemaUpdate() {
        // Gson returns null for a null string, so a missing key yields a null SchemaUpdate.
        JsonElement element = JsonFormat.GSON.fromJson(coordinator.get(SCHEMA_UPDATE_KEY), JsonElement.class);
        return element == null ? null : SchemaUpdate.fromJson(element);
    }

    public boolean compareAndSwapSchemaUpdate(SchemaUpdate newSchemaUpdate, SchemaUpdate expectedSchemaUpdate) {
        // Both values are compared as serialized JSON strings. A null expected value means the key
        // must be absent, and a null new value removes it.
        String newUpdate = newSchemaUpdate == null ? null : JsonFormat.GSON.toJson(newSchemaUpdate.toJson());
        String expectedUpdate = expectedSchemaUpdate == null ? null : JsonFormat.GSON.toJson(expectedSchemaUpdate.toJson());
        try {
            // Uses swap rather than swapAndPublish, so the update is stored but not broadcast. A
            // mismatch is signalled from inside the lambda and turned into false.
            coordinator.swap(SCHEMA_UPDATE_KEY, currentValue -> {
                if (!Objects.equals(currentValue, expectedUpdate)) {
                    throw new IllegalStateException();
                }
                return newUpdate;
            });
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean compareAndSwapSchema(List<ClassSpecification> newSchema, List<ClassSpecification> expectedSchema, boolean waitOnNodeTermination)
        throws ServiceUnavailable {
        try {
            long start = System.currentTimeMillis();
            // Compares the parsed stored schema with the expected list by List.equals, so both the
            // order of the entries and their equality matter.
            CompletableFuture<String> future = coordinator.swapAndPublish(SCHEMA_KEY, currentValue -> {
                List<ClassSpecification> schema = schemaFromJsonString(currentValue);
                if (!expectedSchema.equals(schema)) {
                    throw new IllegalStateException();
                }
                return schemaToJsonString(newSchema);
            });
            future.whenComplete((result, error) -> {
                long end = System.currentTimeMillis();
                LOG.debug("Schema update {} after {}ms", error == null ? "completed" : "failed", end - start);
            });
            long timeout = stateConfig.publishTimeout();
            // Waiting on node termination adds twice the unhealthy timeout. For example, a 10000
            // ms publish timeout with a 5000 ms unhealthy timeout waits up to 20000 ms.
            if (waitOnNodeTermination) {
                timeout += stateConfig.nodeUnhealthyTimeout() * 2L;
            }
            future.get(timeout, TimeUnit.MILLISECONDS);
            return true;
        } catch (IllegalStateException e) {
            return false;
        } catch (Exception e) {
            throw new ServiceUnavailable("The Schema update can't be applied.", e);
        }
    }

    private void onSchemaKey(BroadcastMessage message) {
        // A null message, as when the key is removed, parses to an empty schema.
        List<ClassSpecification> classes = schemaFromJsonString(message.getMessage());
        for (SchemaSpecsListener listener : schemaSpecListeners) {
            listener.onSpecsChange(classes);
        }
    }

    private void onCachingIdKey(BroadcastMessage message) {
        for (CachingIdUpdateListener listener : cachingIdListeners) {
            listener.onCachingIdUpdate(message.getMessage());
        }
    }

    public void subscribeOnSpecsUpdate(SchemaSpecsListener listener) {
        schemaSpecListeners.add(listener);
    }

    public void subscribeOnConnectionStatus(ConnectionStatusListener listener) {
        connectionStatusListeners.add(listener);
    }

    public List<ClassSpecification> getSchemaSpecs() {
        String schema = coordinator.get(SCHEMA_KEY);
        // A missing schema is read as an empty array, giving an empty list.
        return schemaFromJsonString(schema != null ? schema : "[]");
    }

    private void onBucketAclKey(BroadcastMessage message) {
        // The bucket is parsed from the message key. A null payload means the ACL was deleted, and
        // listeners receive a null ACL.
        Bucket bucket = Bucket.parse(message.getKey());
        BaseBucketAcl acl = null;
        if (message.getMessage() != null) {
            acl = BaseBucketAcl.fromJson(new JsonParser().parse(message.getMessage()));
        }
        for (BucketAclUpdateListener listener : fileBucketAclListeners) {
            listener.bucketAclUpdate(bucket, acl);
        }
    }

    public void updateBucketAcl(Bucket bucket, BaseBucketAcl bucketAcl) throws ServiceUnavailable {
        try {
            // Writes to bucket.getPath() without comparing the old value, and a null ACL deletes
            // the key. The broadcast is routed by BUCKET_KEY.
            CompletableFuture<?> future = coordinator.swapAndPublish(bucket.getPath(), currentValue ->
                bucketAcl == null ? null : bucketAcl.toJson().toString());
            future.get(stateConfig.publishTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new ServiceUnavailable("The bucket acl's can't be updated.", e);
        }
    }

    public void subscribeOnBucketAclUpdate(BucketAclUpdateListener listener) {
        fileBucketAclListeners.add(listener);
    }

    public BaseBucketAcl getBucketAcl(Bucket bucket) {
        // Reads through bucket.getAsFile(), so the lookup uses the file form of the bucket's path.
        String acl = coordinator.get(bucket.getAsFile().getPath());
        return acl == null ? null : BaseBucketAcl.fromJson(new JsonParser().parse(acl));
    }

    public List<Bucket> getBuckets() {
        String bucketPrefix = Bucket.BucketType.file.toString();
        Pattern fileBucketPattern = Pattern.compile("^\\/" + bucketPrefix + "\\/.*");
        Set<String> fileBucketNames = coordinator.getKeys(fileBucketPattern);
        List<Bucket> result = new LinkedList<>();

        for(String name: fileBucketNames) {
            // Strips the leading slash, the prefix and the following slash. For example, with a
            // four-character prefix, a key of the form slash, prefix, slash, "images" loses its
            // first six characters and leaves "images".
            name = name.substring(bucketPrefix.length() + 2);
            result.add(new Bucket(name, Bucket.BucketType.file));
        }
        return result;
    }

    public String getOAuthSecret(String token) {
        return coordinator.get(token);
    }

    public void setOAuthSecret(String token, String secret) throws ServiceUnavailable {
        // Stored with a plain swap and no broadcast, so other nodes read the value from the
        // coordinator when they need it.
        coordinator.swap(token, currentValue -> secret);
    }

    private String schemaToJsonString(List<ClassSpecification> classes) {
        JsonArray jsonArray = new JsonArray();
        // Each class becomes one array element in list order, which schemaFromJsonString rebuilds
        // in the same order.
        classes.stream().forEach(o -> jsonArray.add(o.toJson()));
        return jsonArray.toString();
    }

    private List<ClassSpecification> schemaFromJsonString(String json) {
        JsonArray jsonArray = JsonFormat.GSON.fromJson(json, JsonArray.class);
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        List<ClassSpecification> classes = new ArrayList<>(jsonArray.size());
        for (JsonElement element : jsonArray) {
            classes.add(ClassSpecification.fromJson(element));
        }
        return classes;
    }

    private void onError(Throwable throwable) {
        // Every error routed here, including coordinator failures and failed 2PC steps, ends the
        // JVM with status 1.
        LOG.error("A none recoverable error occurred.", throwable);
        System.exit(1);
    }

    public boolean isAvailable() {
        // Only a Redis coordinator reports health. Memory and file coordinators count as always
        // available.
        return !(getCoordinator() instanceof RedisCoordinator) ||
            ((RedisCoordinator) getCoordinator()).isHealthy();
    }

    public void broadcastMessage(String key, String message) {
        // Publishes the value under the given key through the coordinator.
        coordinator.publish(key, message);
    }

    public void unsubscribeOnSubscriberCountUpdate() {
        this.subscriberChangeListener = null;
    }

    public void subscribeOnRevalidationJobUpdate(RevalidationStatusListener listener) {
        this.revalidationStatusListeners.add(listener);
    }

    public void publishRevalidationStatus(String json) {
        // Goes to every node's onRevalidationUpdateKey, including this node's if the coordinator
        // delivers to the publisher.
        coordinator.publish(REVALIDATION_STATUS_UPDATE_KEY, json);
    }
}
