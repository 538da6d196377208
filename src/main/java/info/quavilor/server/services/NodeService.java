/*
 * Bridges the server to a node.js worker over one TCP connection. A listener socket accepts the
 * worker, and each accepted connection is first sent the current schema and all codes; only then
 * is it published in the shared nodeConnection field. Request helpers build NodeRequests, encode
 * their entity through the converter service and send them on the published connection, waiting
 * for one if none is there. Replies are decoded into an entity or a remote RestException. Update
 * listeners push code and schema changes while a connection is published, and codeKeys tracks
 * which code keys were last pushed. With a configured run command, the service also launches the
 * worker process itself and asks for a restart after each disconnect.
 */
package info.quavilor.server.services;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.ReadableContext;
import info.quavilor.rest.conversion.WritableContext;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.listeners.CodeUpdateListener;
import info.quavilor.server.services.node.ByteBufferReader;
import info.quavilor.server.services.node.ByteBufferWriter;
import info.quavilor.server.services.node.NodeConnection;
import info.quavilor.server.services.node.NodeRequest;
import info.quavilor.server.services.node.NodeResponse;
import info.quavilor.util.CIDRUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * node.js bridge
 */
public class NodeService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(NodeService.class);

    /**
     * Milliseconds getNodeConnection waits for a worker connection to be published before giving
     * up.
     */
    private static final int NODE_WAIT_TIME = 10000;
    /**
     * Milliseconds isAvailable waits for the worker to answer a ping.
     */
    private static final int NODE_PING_TIME = 1000;

    private Thread workerThread;
    /**
     * Bound in doStart; the accept loop runs while it is open, so closing it in doStop ends that
     * loop.
     */
    private volatile ServerSocketChannel socketChannel;
    private final QueuedThreadPool threadPool;

    /**
     * Set only after the initial schema and code push succeeded, and cleared when the connection
     * ends; written under connectionLock but read without it.
     */
    private volatile NodeConnection nodeConnection;
    private final StateService stateService;
    private SchemaService schemaService;
    private final ConverterService converterService;
    private final TokenService tokenService;
    /**
     * Keys last pushed to the worker, which hasCode answers from; a concurrent set, so listener
     * threads and readers can use it without extra locking.
     */
    private final Set<String> codeKeys = new CopyOnWriteArraySet<>();

    /**
     * Monitor guarding writes to nodeConnection; getNodeConnection waits on it and the accept loop
     * notifies it when a connection is published.
     */
    private final Object connectionLock = new Object();

    private String runCommand;
    private String workingDir;
    /**
     * True when a run command is configured: this service then spawns the worker itself and binds
     * the listener to loopback only.
     */
    private boolean useProcess = false;
    private boolean debug;
    private String quavilorLocation;

    /**
     * Time in milliseconds of the last successful startNodeProcess, compared in
     * restartNodeProcess.
     */
    private volatile long lastStarted;
    private volatile Process nodejs;
    private volatile CIDRUtils[] trustedProxies;
    /**
     * Configured listen port; assignedPort holds the port actually bound, which differs when port
     * is 0 and the system picks a free one.
     */
    private volatile int port;
    private volatile int assignedPort;

    @Inject
    public NodeService(StateService stateService, SchemaService schemaService, ConverterService converterService, TokenService tokenService, QueuedThreadPool threadPool) {
        this.schemaService = schemaService;
        this.converterService = converterService;
        this.stateService = stateService;
        this.tokenService = tokenService;
        this.threadPool = threadPool;

        // Pushes happen only while a worker is published. The join blocks the notifying thread
        // until the worker replies, and exceptionally swallows failures that pushCode already
        // logs.
        stateService.subscribeOnCodeUpdate(new CodeUpdateListener() {
            @Override
            public void codeUpdate(String key, String code) {

                if (nodeConnection != null) {
                    LOG.debug("pushing code (key: {}, code: {})", key, code);
                    pushCode(key, code).exceptionally((e) -> null).join();
                }
            }

            @Override
            public void codeUpdates(Map<String, String> codes) {
                if (nodeConnection != null) {
                    LOG.debug("pushing {} codes ", codes.size());
                    pushCodes(codes).exceptionally((e) -> null).join();
                }
            }
        });
        // Schema updates are forwarded the same way; with no connection argument, pushSchema uses
        // the published one and logs failures as warnings.
        schemaService.subscribeOnSchemaUpdate((s) -> {
            if (nodeConnection != null) {
                LOG.debug("pushing schema (schema: {})", s);
                pushSchema(s).exceptionally((e) -> null).join();
            }
        });
    }

    /**
     * With no published connection, this first waits for one, so a call can take up to
     * NODE_WAIT_TIME plus NODE_PING_TIME, about 11 s in total.
     */
    public boolean isAvailable() {
        NodeConnection nodeConnection = this.nodeConnection;
        if (nodeConnection == null) {
            try {
                // May block up to 10 s waiting for a connection; the field itself is only
                // written by the accept loop.
                nodeConnection = getNodeConnection();
            } catch (ServiceUnavailable serviceUnavailable) {
                return false;
            }
        }

        try {
            // A ping that answers false, fails, is interrupted or times out yields false.
            return (nodeConnection != null && nodeConnection.ping().get(NODE_PING_TIME, TimeUnit.MILLISECONDS));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public void configure(QuavilorConfiguration configuration) throws Exception {
        QuavilorConfiguration.NodeConfig config = configuration.node();

        trustedProxies = configuration.trustedProxies();
        setEnabled(config.enabled());
        port = configuration.node().port();
        this.workingDir = configuration.nodeModules().toString();
        this.runCommand = config.runCommand();
        this.quavilorLocation = "http://localhost:" + configuration.http().port() + configuration.apiBasePath();
        this.debug = configuration.debug();

        // A null run command means an external worker connects on its own.
        useProcess = this.runCommand != null;
    }

    /**
     * True only while the service is enabled and the key for this code type and bucket was last
     * pushed with non-null code.
     */
    public boolean hasCode(CodeType codeType, Bucket bucket) {
        if (isEnabled()) {
            return codeKeys.contains(codeType.getCodeKey(bucket));
        } else {
            return false;
        }
    }

    @Override
    public synchronized void doStart() throws Exception {
        // A managed worker is reached over loopback; otherwise the listener accepts connections on
        // every interface.
        String bindAddress = useProcess ? "127.0.0.1" : "0.0.0.0";
        socketChannel = ServerSocketChannel.open().bind(new InetSocketAddress(bindAddress, port));
        assignedPort = socketChannel.socket().getLocalPort();

        // The accept loop runs on a daemon thread, so it does not keep the JVM alive.
        workerThread = new Thread(this::handleNodeConnection);
        workerThread.setDaemon(true);
        workerThread.start();

        // The listener is bound before the process starts because its assigned port goes into the
        // worker's command line.
        if (useProcess) {
            startNodeProcess();
        } else {
            LOG.info("Accept node.js connections on port " + assignedPort);
        }

    }

    @Override
    public synchronized void doStop() throws Exception {
        // The worker is stopped first. Closing the listener then makes a blocked accept fail and
        // the loop condition false, so no restart is queued, and join waits for the loop to end.
        if (useProcess) {
            stopNodeProcess();
        }

        try {
            socketChannel.close();
        } catch (IOException ignored) {
        }

        workerThread.interrupt();
        workerThread.join();
        workerThread = null;
    }

    public synchronized void startNodeProcess() {
        if (nodejs != null) {
            throw new RuntimeException("Node.js is already running.");
        }

        String[] cmdArray = (runCommand + " tcp://127.0.0.1:" + assignedPort + " " + quavilorLocation + (debug ? " debug" : "")).split(" ");
        try {
            nodejs = new ProcessBuilder(cmdArray).directory(new File(workingDir)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new IllegalStateException("node.js can't be started.", e);
        }

        Scanner stdout = new Scanner(nodejs.getInputStream());
        try {
            // Reaching the end of stdout before any line means the process ended or closed its
            // output; the two messages tell these apart by whether it is still alive.
            stdout.nextLine();
        } catch (NoSuchElementException e) {
            if (!nodejs.isAlive()) {
                throw new IllegalStateException("node.js can't be started.", e);
            } else {
                throw new IllegalStateException("node.js server doesn't started properly.", e);
            }
        }

        // Further stdout output is consumed so node.js never blocks on a full pipe.
        Thread stdoutReader = new Thread(() -> {
            while (stdout.hasNextLine()) {
                LOG.info("node.js: {}", stdout.nextLine());
            }
        });
        stdoutReader.setDaemon(true);
        stdoutReader.start();

        LOG.info("Started local node.js worker.");
        lastStarted = System.currentTimeMillis();
    }

    /**
     * Kills the worker and waits for it to exit. An interrupt ends the wait early, but the field
     * is still cleared, so startNodeProcess can run again.
     */
    public synchronized void stopNodeProcess() {
        if (nodejs != null) {
            nodejs.destroy();
            try {
                nodejs.waitFor();
            } catch (InterruptedException ignored) {
            }
            nodejs = null;
        }
    }

    public synchronized void restartNodeProcess() {
        // Only restarts a worker this service started: doStop clears nodejs first, so a disconnect
        // during shutdown does not respawn it.
        if (nodejs != null && System.currentTimeMillis() > lastStarted) {
            stopNodeProcess();
            startNodeProcess();
        }
    }

    public int getNodePort() {
        return assignedPort;
    }

    public <E> NodeRequest<E> newCodeRequest(Class<E> entityType, CodeType codeType, Bucket bucket, info.quavilor.common.typesystem.UserInfo userInfo) {
        return newCodeRequest(new EntityType<>(entityType), codeType, bucket, userInfo);
    }

    public <E> NodeRequest<E> newCodeRequest(EntityType<E> entityType, CodeType codeType, Bucket bucket, info.quavilor.common.typesystem.UserInfo userInfo) {
        return newCodeRequest(entityType, codeType, bucket, HttpMethod.POST, userInfo);
    }

    public <E> NodeRequest<E> newCodeRequest(EntityType<E> entityType, CodeType codeType, Bucket bucket, HttpMethod method, info.quavilor.common.typesystem.UserInfo userInfo) {
        // Module code is addressed by the bucket's code path, other code types by their code key,
        // which is the same key hasCode checks.
        String path = (codeType == CodeType.MODULE) ? bucket.getAsCode().getPath() : codeType.getCodeKey(bucket);

        return newRequest(entityType, userInfo, method, path);
    }

    /**
     * The token service converts the caller's user info into the form attached to the worker
     * request.
     */
    public <E> NodeRequest<E> newRequest(EntityType<E> entityType, UserInfo userInfo, HttpMethod method, String path) {
        NodeRequest<E> request = new NodeRequest<>(entityType);
        request.path(path);
        request.method(method);
        request.userInfo(tokenService.createNodeUserInfo(userInfo));

        return request;
    }

    public CompletableFuture<Void> pushSchema(Schema schema) {
        return pushSchema(null, schema);
    }

    /**
     * A non-null connection is the not-yet-published one from the accept loop. Failures there are
     * logged at debug because that loop closes the connection; failures on the published
     * connection are logged as warnings.
     */
    private CompletableFuture<Void> pushSchema(NodeConnection nodeConnection, Schema schema) {
        NodeRequest<List<ClassSpecification>> request = new NodeRequest<>(new EntityType(List.class, ClassSpecification.class));
        List<ClassSpecification> schemas = schema.getSpecification();

        request.path("/schema");
        request.method(HttpMethod.PUT);
        // The schema push carries anonymous node user info rather than any caller's.
        request.userInfo(tokenService.createAnonymousNodeUserInfo());
        request.content(ClassSpecification.filtered(schemas));

        // For a Void response, send advertises RestException's media types in Accept, because only
        // an error body is expected.
        CompletableFuture<Void> future = send(nodeConnection, request, new EntityType<>(Void.class), null).thenApply(NodeResponse::getEntity);
        // The logging callbacks hang off the future, but the original future is returned, so
        // callers still see any failure.
        future.thenAccept((v) -> {
            LOG.debug("Schema successfully deployed");
        });
        future.exceptionally((e) -> {
            if (nodeConnection != null) {
                LOG.debug("Schema deployment on node failed", e);
            } else {
                LOG.warn("Schema deployment on node failed", e);
            }
            return null;
        });

        return future;
    }

    /**
     * Null code deletes the key on the worker and forgets it; otherwise the JavaScript source is
     * put under the key. codeKeys changes before the worker answers, so hasCode follows the
     * requested state even if the push fails.
     */
    public CompletableFuture<String> pushCode(String codeKey, String code) {
        NodeRequest<String> request = new NodeRequest<>(String.class);

        request.path(codeKey);
        if (code == null) {
            codeKeys.remove(codeKey);
            request.method(HttpMethod.DELETE);
        } else {
            codeKeys.add(codeKey);
            request.method(HttpMethod.PUT);
            request.content(code, MediaType.application("javascript"));
        }

        CompletableFuture<String> future = send(request, String.class).thenApply(NodeResponse::getEntity);
        future.thenAccept((v) -> {
            LOG.debug("Code {} successfully deployed", codeKey);
        });
        future.exceptionally((e) -> {
            LOG.warn("Code deployment on node failed", e);
            return null;
        });

        return future;
    }

    public CompletableFuture<Void> pushCodes(Map<String, String> codes) {
        return pushCodes(null, codes);
    }

    /**
     * Sends every code in one PUT of a JSON object mapping each key to its source. An empty map
     * sends an empty object and clears codeKeys.
     */
    private CompletableFuture<Void> pushCodes(NodeConnection nodeConnection, Map<String, String> codes) {
        NodeRequest<JsonObject> request = new NodeRequest<>(JsonObject.class);
        request.path("/code");
        request.method(HttpMethod.PUT);

        ArrayList<String> keys = new ArrayList<>(codes.size());
        JsonObject body = new JsonObject();
        for (Map.Entry<String, String> code : codes.entrySet()) {
            body.addProperty(code.getKey(), code.getValue());
            keys.add(code.getKey());
        }

        // The full push replaces the whole set of known keys. Adding before removing keeps every
        // key that is in both sets known throughout.
        codeKeys.addAll(keys);
        codeKeys.retainAll(keys);
        request.method(HttpMethod.PUT);
        request.content(body);

        // The worker's JSON reply is decoded but discarded.
        CompletableFuture<Void> future = send(nodeConnection, request, new EntityType<>(JsonObject.class), null).thenApply((r) -> null);

        future.thenAccept((v) -> {
            LOG.debug("All Codes successfully deployed");
        });
        future.exceptionally((e) -> {
            if (nodeConnection != null) {
                LOG.debug("Code deployment on node failed", e);
            } else {
                LOG.warn("Code deployment on node failed", e);
            }
            return null;
        });
        return future;
    }

    /**
     * Sends the source to the worker's proof path and blocks for the reply. A RestException
     * failure is unwrapped from CompletionException and rethrown as itself; any other failure is
     * rethrown wrapped.
     */
    public NodeResponse<String> proofCode(String code) throws RestException {
        NodeRequest<String> request = new NodeRequest<>(String.class);
        request.path("/proof");
        request.method(HttpMethod.PUT);
        request.content(code, MediaType.application("javascript"));

        try {
            return send(request, String.class).join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RestException) {
                throw (RestException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    public boolean isManagedProcess() {
        return useProcess;
    }

    /**
     * Sets X-Forwarded-For to the client address as resolved against the trusted proxies from
     * configuration.
     */
    public void addXFFHeader(Request request, NodeRequest<?> nodeRequest) {
        String forwardedFor = RateLimitingService.getClientIPElseProxy(request, trustedProxies);

        nodeRequest.header(HttpHeader.X_FORWARDED_FOR.asString(), forwardedFor);
    }

    public <T, R> CompletableFuture<NodeResponse<R>> send(NodeRequest<T> request, Class<R> responseType) {
        return send(request, new EntityType<>(responseType));
    }

    public <T, R> CompletableFuture<NodeResponse<R>> send(NodeRequest<T> request, EntityType<R> responseType) {
        return send(null, request, responseType, null);
    }

    /**
     * Reads the response entity with the arguments of context, e.g. the "bucket" an Update names.
     */
    public <T, R> CompletableFuture<NodeResponse<R>> send(NodeRequest<T> request, EntityType<R> responseType, Context context) {
        return send(null, request, responseType, context);
    }

    /**
     * Builds an Accept header from every media type the converter can read for the expected type,
     * so types A and B give "A,B". The reply is then mapped: a status below 200 or at 400 and
     * above becomes a remote RestException, 204 and 304 carry no entity, and anything else is
     * decoded into the response.
     */
    private <T, R> CompletableFuture<NodeResponse<R>> send(NodeConnection nodeConnection, NodeRequest<T> request, EntityType<R> responseType, Context context) {
        EntityType<?> entityType = responseType;

        if (entityType.getRawType().equals(Void.class)) {
            entityType = EntityType.of(RestException.class);
        }

        StringBuilder accepted = new StringBuilder();
        for (MediaType mediaType : converterService.getAcceptableMediaTypes(entityType)) {
            if (accepted.length() > 0) {
                accepted.append(",");
            }

            accepted.append(mediaType.toString());
        }

        request.header(HttpHeader.ACCEPT.asString(), accepted.toString());

        return send(nodeConnection, request).thenApply((response) -> {
            // The same response object is returned with its content set to the decoded entity.
            NodeResponse<R> res = (NodeResponse<R>) response;

            try {
                if (response.getStatus() < 200 || response.getStatus() >= 400) {
                    RestException restException = readEntity(new EntityType<>(RestException.class), response, null);
                    restException.setRemote(true);
                    throw restException;
                } else if (response.getStatus() == 204 || response.getStatus() == 304) {
                    // No Content or Not Modified
                } else {
                    res.content(readEntity(responseType, response, context));
                }
                return res;
            } catch (RestException | IOException e) {
                // Checked failures are wrapped, so the returned future completes exceptionally;
                // proofCode unwraps them again.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Decodes only the first content buffer, using the charset named in the Content-Type and utf-8
     * when none is given.
     */
    private <T> T readEntity(EntityType<T> type, NodeResponse<?> response, Context context) throws IOException, RestException {
        MediaType contentType = response.getContentType();
        Charset charset = Charset.forName(contentType.getParameters().getOrDefault("charset", "utf-8"));

        ByteBufferReader bufferReader = new ByteBufferReader((ByteBuffer) response.getContent().get(0), charset);

        return converterService.toObject(ReadableContext.wrap(context, bufferReader, contentType), type);
    }

    public <E> CompletableFuture<NodeResponse<?>> send(NodeRequest<E> request) {
        return send(null, request);
    }

    /**
     * Encodes the entity with the request's content type and stores the bytes as the request
     * content. The request is then sent on the given connection, or on the published one when none
     * is given, waiting up to NODE_WAIT_TIME. IOException and RestException come back as a failed
     * future rather than a throw.
     */
    private <E> CompletableFuture<NodeResponse<?>> send(NodeConnection nodeConnection, NodeRequest<E> request) {
        try {
            if (request.getEntity() != null) {
                MediaType contentType = request.getContentType();

                ByteBufferWriter bufferedWriter = new ByteBufferWriter();
                converterService.toRepresentation(WritableContext.wrap(bufferedWriter, contentType), request.getEntityType(), request.getEntity());

                bufferedWriter.close();
                request.content(bufferedWriter.getBuffer());
            }

            request.header(HttpHeader.HOST.asString(), "node");

            if (nodeConnection == null) {
                LOG.debug("not connected to node --> getting connection...");
                nodeConnection = getNodeConnection();
                LOG.debug("Node connection established!");
            }
            return nodeConnection.send(request);
        } catch (IOException | RestException e) {
            CompletableFuture<NodeResponse<?>> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    /**
     * Waits once, up to NODE_WAIT_TIME, for the accept loop to publish a connection; notifyAll on
     * publish wakes it early. An interrupt or an early wakeup ends the wait, and
     * ServiceUnavailable follows if nothing has been published yet.
     */
    private NodeConnection getNodeConnection() throws ServiceUnavailable {
        NodeConnection nodeConnection = this.nodeConnection;
        if (nodeConnection == null) {
            LOG.debug("acquiring connection lock...");
            synchronized (connectionLock) {
                try {
                    LOG.debug("Successfully acquired connection lock!");
                    // Rechecked under the lock, so a connection published between the first read
                    // and taking the lock is not waited for.
                    if (this.nodeConnection == null) {
                        connectionLock.wait(NODE_WAIT_TIME);
                    }
                } catch (InterruptedException ignored) {
                }
            }

            nodeConnection = this.nodeConnection;
            if (nodeConnection == null) {
                throw new ServiceUnavailable("Node Server is not connected.");
            }
        }
        return nodeConnection;
    }

    /**
     * Serves one worker connection at a time: accept it, start its initialization asynchronously,
     * and run it on this thread. When it ends, the published connection is cleared and, for a
     * managed worker, a restart is requested.
     */
    private void handleNodeConnection() {
        while (socketChannel.isOpen()) {
            try {
                SocketChannel channel = socketChannel.accept();
                channel.setOption(StandardSocketOptions.TCP_NODELAY, true).setOption(StandardSocketOptions.SO_KEEPALIVE, true);

                NodeConnection nodeConnection = new NodeConnection(channel, threadPool);
                // Pushes the schema snapshot and then all codes on the unpublished connection.
                // Only when both succeed is it published and waiting threads woken; any failure in
                // the chain closes the connection instead.
                schemaService
                    .getSchemaSnapshot()
                        .thenCompose((schema) -> pushSchema(nodeConnection, schema))
                        .thenCompose((schema) -> pushCodes(nodeConnection, stateService.getAllCodes()))
                        .thenAccept((f) -> {
                            synchronized (connectionLock) {
                                this.nodeConnection = nodeConnection;
                                connectionLock.notifyAll();
                            }
                            // Code updates made before publishing were skipped by the listeners,
                            // so the current codes are pushed once more. A failure here must not
                            // close the connection that is already published.
                            try {
                                pushCodes(nodeConnection, stateService.getAllCodes());
                            } catch (RuntimeException e) {
                                LOG.warn("Pushing codes to node.js after connect failed.", e);
                            }
                            LOG.info("node.js worker initialized.");
                        }).exceptionally((e) -> {
                            nodeConnection.close();
                            return null;
                        });
                // Blocks this thread in the connection's run while the initialization chain
                // proceeds on other threads.
                nodeConnection.run();
            } catch (IOException e) {
                LOG.debug("Accepting node.js connection failed.", e);
            } finally {
                // Runs on every exit, including a failed accept, so an ended connection does not
                // stay published.
                synchronized (connectionLock) {
                    if (this.nodeConnection != null) {
                        this.nodeConnection = null;
                        LOG.info("node.js worker disconnected.");
                    }
                }
            }
            // The restart runs on the pool so this loop stays free to accept again while the
            // synchronized restart waits for the new worker's first output line; a closed listener
            // means the service is stopping.
            if (useProcess && socketChannel.isOpen()) {
                threadPool.execute(this::restartNodeProcess);
            }
        }
    }
}
