/*
 * Builds and runs the HTTP server. The constructor fills the dependency module inherited from
 * QuavilorRegistry with shared pools and default interface implementations, and bindings added
 * through addBinding can extend that module. start() then binds the stage chain, the REST spec and
 * the router, in that order. It configures the outbound RestClient, sets up a plain connector and
 * an optional TLS connector with an ordered handler list, and ties the module's services to the
 * Jetty life cycle. A static registry of REST description files decides which routes exist,
 * together with what the module can supply.
 */
package info.quavilor.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.servlets.MetricsServlet;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.events.websocket.EventSocket;
import info.quavilor.events.websocket.EventSocketConfigurator;
import info.quavilor.pluggable.Acl;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.BackendTypeProvider;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.ConditionalUpdate;
import info.quavilor.pluggable.Devices;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.Index;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.pluggable.OidResolver;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.pluggable.PartialUpdate;
import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.pluggable.QueryByExample;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.pluggable.SchemaVerifierProvider;
import info.quavilor.pluggable.TransactionalCRUD;
import info.quavilor.pluggable.Transactions;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.DefaultSchema;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.service.MethodGroup;
import info.quavilor.rest.service.RestRouter;
import info.quavilor.rest.service.RestServletHandler;
import info.quavilor.rest.service.ServiceDocumentParser;
import info.quavilor.rest.service.Spec;
import info.quavilor.server.handler.CorsHandler;
import info.quavilor.server.handler.WWWBucketHandler;
import info.quavilor.server.logging.AccessLogger;
import info.quavilor.server.mediator.AclMediator;
import info.quavilor.server.mediator.AdhocQueryMediator;
import info.quavilor.server.mediator.CRUDMediator;
import info.quavilor.server.mediator.ConditionalUpdateMediator;
import info.quavilor.server.mediator.DevicesMediator;
import info.quavilor.server.mediator.FileCrudMediator;
import info.quavilor.server.mediator.IndexMediator;
import info.quavilor.server.mediator.KeyGeneratorMediator;
import info.quavilor.server.mediator.PartialUpdateMediator;
import info.quavilor.server.mediator.PreparedQueriesMediator;
import info.quavilor.server.mediator.QueryByExampleMediator;
import info.quavilor.server.mediator.SchemaMutatorMediator;
import info.quavilor.server.mediator.TransactionalCRUDMediator;
import info.quavilor.server.mediator.TransactionsMediator;
import info.quavilor.server.mediator.UserAndRolesMediator;
import info.quavilor.server.provider.DefaultBackendTypeProvider;
import info.quavilor.server.provider.DefaultOidResolverProvider;
import info.quavilor.server.provider.DefaultSchemaVerifierProvider;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.DefaultOidResolver;
import info.quavilor.server.services.Service;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.pushnotification.PushNotificationAPNS;
import info.quavilor.server.services.pushnotification.PushNotificationFCM;
import info.quavilor.server.stages.EventStage;
import info.quavilor.server.stages.MetricsStage;
import info.quavilor.server.stages.NodeStage;
import info.quavilor.server.stages.OperationStage;
import info.quavilor.server.stages.PermissionStage;
import info.quavilor.server.stages.QueuingStage;
import info.quavilor.server.stages.Stage;
import info.quavilor.server.transactions.CommitValidationLockService;
import info.quavilor.server.transactions.InMemoryLockService;
import info.quavilor.util.QuavilorRegistry;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerEndpointConfig;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.ArrayByteBufferPool;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.AsyncNCSARequestLog;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.HttpCookieStore;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuavilorServer extends QuavilorRegistry {

  static {
    // Registers Conscrypt when the class loads, so the TLS setup in configureConnectors can later
    // select that provider by the name "Conscrypt".
    Security.addProvider(new OpenSSLProvider());
  }

  /**
   * Maps each REST description resource to the interfaces it needs. The LinkedHashMap keeps
   * insertion order, so createSpec parses files in the order they were registered. Entries added
   * after start() do not change the running server, because the spec is built once there.
   */
  private static final HashMap<String, Class<?>[]> restSpecs = new LinkedHashMap<>();

  private static final Logger LOG = LoggerFactory.getLogger(QuavilorServer.class);

  /**
   * Returns the live shared map, not a copy, so callers can change the registered specs directly.
   */
  public static HashMap<String, Class<?>[]> getRestSpecs() {
    return restSpecs;
  }

  /**
   * Registering the same file again replaces its earlier interface list. A file with no interfaces
   * is always served, because createSpec checks an empty array with allMatch, and that yields
   * true.
   */
  public static void addRestSpec(String restFile, Class<?>... requiredInterfaces) {
    restSpecs.put(restFile, requiredInterfaces);
  }

  static {
    // No required interfaces, so these routes are part of every spec.
    addRestSpec("/quavilor.rest");
    addRestSpec("/crud.rest", CRUD.class);
    addRestSpec("/schema.rest", Schema.class);
    addRestSpec("/query.rest", AdhocQuerys.class);
    addRestSpec("/prepared-query.rest", PreparedQuerys.class);
    addRestSpec("/transaction.rest", TransactionalCRUD.class);
    addRestSpec("/partial-update.rest", PartialUpdate.class);
    addRestSpec("/user.rest", UserAndRoles.class, CRUD.class);
    addRestSpec("/code.rest", Schema.class);
    addRestSpec("/file.rest", FileCRUD.class);
    addRestSpec("/pwa.rest", FileCRUD.class);
    addRestSpec("/asset.rest", FileCRUD.class);
    addRestSpec("/index.rest", Index.class);
    addRestSpec("/push.rest", Devices.class);
    // Both interfaces must be available, so the Android push routes appear only when device
    // storage and the FCM service can both be supplied.
    addRestSpec("/push-android.rest", Devices.class, PushNotificationFCM.class);
    addRestSpec("/push-ios.rest", Devices.class, PushNotificationAPNS.class);
    addRestSpec("/speed-kit.rest", AdhocQuerys.class);
  }

  /**
   * Created once in the constructor and driven by start() and join().
   */
  private final Server server;

  private QuavilorConfiguration configuration;

  public QuavilorServer(QuavilorConfiguration configuration) {
    this.configuration = configuration;

    // The pool size comes from the configuration. Daemon threads do not keep the JVM alive on
    // their own.
    QueuedThreadPool queuedThreadPool = new QueuedThreadPool(configuration.http().threads());
    queuedThreadPool.setDaemon(true);

    ByteBufferPool bufferPool = new ArrayByteBufferPool(-1, -1, -1, 100);
    // Four daemon threads, all with the same name, run scheduled work. The executor is bound below
    // so module components can share it.
    ScheduledExecutorService scheduledExecutorService = Executors
        .newScheduledThreadPool(4, r -> {
          Thread thread = new Thread(r, "QuavilorScheduledThreadPool");
          thread.setDaemon(true);
          return thread;
        });
    // Binding these concrete instances lets the server, the RestClient and other components get
    // these exact pools and this configuration from the module.
    getModule().bindInstance(ScheduledExecutorService.class, scheduledExecutorService);
    getModule().bindInstance(QuavilorConfiguration.class, configuration);
    getModule().bindInstance(QueuedThreadPool.class, queuedThreadPool);
    getModule().bindInstance(ByteBufferPool.class, bufferPool);
    getModule().bind(Schema.class, DefaultSchema.class);

    // Each public interface resolves to a mediator class by default, unless a binding rebinds it.
    getModule().bind(Acl.class, AclMediator.class);
    getModule().bind(AdhocQuerys.class, AdhocQueryMediator.class);
    getModule().bind(CRUD.class, CRUDMediator.class);
    getModule().bind(Devices.class, DevicesMediator.class);
    getModule().bind(FileCRUD.class, FileCrudMediator.class);
    getModule().bind(Index.class, IndexMediator.class);
    getModule().bind(KeyGenerator.class, KeyGeneratorMediator.class);
    getModule().bind(PartialUpdate.class, PartialUpdateMediator.class);
    getModule().bind(ConditionalUpdate.class, ConditionalUpdateMediator.class);
    getModule().bind(PreparedQuerys.class, PreparedQueriesMediator.class);
    getModule().bind(QueryByExample.class, QueryByExampleMediator.class);
    getModule().bind(SchemaMutator.class, SchemaMutatorMediator.class);
    getModule().bind(Transactions.class, TransactionsMediator.class);
    getModule().bind(UserAndRoles.class, UserAndRolesMediator.class);
    getModule().bind(TransactionalCRUD.class, TransactionalCRUDMediator.class);
    getModule().bind(OidResolver.class, DefaultOidResolver.class);
    getModule().bind(OidResolverProvider.class, DefaultOidResolverProvider.class);
    getModule().bind(BackendTypeProvider.class, DefaultBackendTypeProvider.class);
    getModule().bind(SchemaVerifierProvider.class, DefaultSchemaVerifierProvider.class);
    // The Server takes its pool from the module, so it is the same QueuedThreadPool that start()
    // later gives the RestClient as its executor.
    server = new Server(getModule().moduleInstance(QueuedThreadPool.class));
  }

  /**
   * The binding is created through the module, so its own dependencies are supplied, and it then
   * gets this server and the configuration to register what it provides. Call it before start(),
   * because start() reads the spec inputs, the router and the service set from the module once.
   */
  public void addBinding(Class<? extends Quavilor> binding) {
    LOG.info("Initialize " + binding.getSimpleName() + " binding.");
    Quavilor quavilorBinding = getModule().moduleInstance(binding);
    quavilorBinding.configure(this, configuration);
  }

  private StateService getStateService() {
    return getModule().moduleInstance(StateService.class);
  }

  /**
   * Each new stage wraps the previous one and the last one built is returned. PermissionStage is
   * therefore the outermost, and OperationStage, wrapped by QueuingStage, is the innermost.
   */
  public Stage createStages() {
    Stage stage = new QueuingStage(getModule(), new OperationStage(getModule(), configuration));
    stage = new NodeStage(getModule(), stage);
    stage = new EventStage(getModule(), stage);
    stage = new MetricsStage(getModule(), stage);
    stage = new PermissionStage(getModule(), stage);

    return stage;
  }

  public Spec createSpec() {
    Spec spec = new Spec();

    // The converter service supplies the types the parser needs to read the description files.
    ServiceDocumentParser parser = new ServiceDocumentParser(
        getConverterService().createServiceDocumentTypes());

    for (Map.Entry<String, Class<?>[]> entry : restSpecs.entrySet()) {
      // A file is included only if the registry can supply every required interface. For example,
      // "/user.rest" needs both UserAndRoles and CRUD; if either is missing, none of its method
      // groups are added.
      boolean isImplemented = Arrays.stream(entry.getValue()).allMatch(this::isAvailable);

      if (isImplemented) {
        for (MethodGroup group : parser.parse(entry.getKey())) {
          spec.add(group);
        }
      }
    }

    return spec;
  }

  /**
   * Reads Spec from the module, so Spec must already be bound, as start() does on the line just
   * before it calls this.
   */
  public RestRouter createRouter() {
    RestServletHandler restServletHandler = new RestServletHandler();
    RestRouter router = new RestRouter(getModule());
    router.setHandler(restServletHandler);

    Spec spec = getModule().moduleInstance(Spec.class);

    for (MethodGroup group : spec) {
      router.addAll(group);
    }

    return router;
  }

  public void start() throws Exception {

    //Install in memory lock service as fallback
    if (!getModule().isBound(CommitValidationLockService.class)) {
      // Runs only when no earlier addBinding bound a CommitValidationLockService; otherwise that
      // binding is kept.
      addBinding(InMemoryLockService.class);
    }

    // The order matters: createRouter looks up the Spec bound on the next line, and
    // configureRootHandlers below looks up the RestRouter.
    getModule().bindInstance(Stage.class, createStages());
    getModule().bindInstance(Spec.class, createSpec());
    getModule().bindInstance(RestRouter.class, createRouter());

    // Security.addProvider appends, so Bouncy Castle ranks below providers already installed, such
    // as Conscrypt.
    Security.addProvider(new BouncyCastleProvider());
    StateService stateService = getStateService();
    RestClient client = getModule().moduleInstance(RestClient.class);
    // With endpoint identification set to HTTPS, outbound TLS connections check the remote host
    // name against its certificate.
    client.getSslContextFactory().setEndpointIdentificationAlgorithm("HTTPS");
    // Outbound calls run on the same thread pool as inbound requests.
    client.setExecutor((Executor) getModule().moduleInstance(QueuedThreadPool.class));
    client.setMaxConnectionsPerDestination(configuration.client().connectionsPerDestination());
    client.setMaxRequestsQueuedPerDestination(configuration.client().maxQueueSizePerDestination());
    // The empty cookie store keeps no cookies, so a cookie received on one outbound call is never
    // sent on a later one.
    client.setCookieStore(new HttpCookieStore.Empty());
    getConverterService().setDebugEnabled(configuration.debug());
    // As a bean of the server, the client is started and stopped with it.
    server.addBean(client);

    configureConnectors(configuration, server);
    configureRootHandlers(configuration, server);

    // A snapshot of the services existing now. Each gets init before the server starts, and only
    // these are started and stopped by the listener.
    Set<? extends Service> services = getModule().getCurrentInstances(Service.class);
    for (Service service : services) {
      service.init(stateService, configuration);
    }

    // Registered before server.start(), so the started callback fires for this start.
    server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
      @Override
      public void lifeCycleStarted(LifeCycle event) {
        // The state service starts first, then every enabled service that is still stopped.
        // ready() runs only after all of them.
        stateService.start();
        services.stream()
            .filter(Service::isEnabled)
            .filter(Service::isStopped)
            .forEach(Service::start);
        stateService.ready();
      }

      @Override
      public void lifeCycleStopping(LifeCycle event) {
        // Shutdown runs in reverse: every enabled service except the StateService stops first, and
        // the state service stops last.
        services.stream()
            .filter(Service::isEnabled)
            .filter(o -> !o.getClass().equals(StateService.class))
            .forEach(Service::stop);
        stateService.stop();

      }
    });

    server.start();
    // Registers a JVM shutdown hook, so the server is stopped when the process exits.
    server.setStopAtShutdown(true);

    // Runs only after the connectors are open and the services have been started.
    new QuavilorApp(this, configuration).init();
  }

  public void join() throws InterruptedException {
    // Blocks the calling thread until the server has stopped.
    server.join();
  }

  private void configureConnectors(QuavilorConfiguration configuration, Server server)
      throws Exception {
    QuavilorConfiguration.SSLConfig sslConfig = configuration.ssl();
    QuavilorConfiguration.HttpConfig httpConf = configuration.http();

    HttpConfiguration httpConfig = new HttpConfiguration();
    httpConfig.setSecureScheme("https");
    // Redirects to the secure scheme point at the TLS port.
    httpConfig.setSecurePort(sslConfig.port());
    httpConfig.setRequestHeaderSize(32786);
    httpConfig.setResponseHeaderSize(8192);
    // Responses do not reveal the server version.
    httpConfig.setSendServerVersion(false);
    // No methods are given, so no request body is parsed as form parameters.
    httpConfig.setFormEncodedMethods();

    ByteBufferPool bufferPool = getModule().moduleInstance(ByteBufferPool.class);

    // The -1 acceptor and selector counts let Jetty pick its defaults. The empty factory array is
    // filled on the next lines. This plain connector is opened whether or not TLS is enabled.
    ServerConnector connector = new ServerConnector(server, null, null, bufferPool, -1, -1,
        new ConnectionFactory[0]);
    connector.setPort(httpConf.port());
    connector.setIdleTimeout(httpConf.idleTimeout());
    connector.addConnectionFactory(new HttpConnectionFactory(httpConfig));
    server.addConnector(connector);

    if (configuration.ssl().enabled()) {
      SslContextFactory sslContextFactory = new SslContextFactory.Server();

      Path keyStoreURL = sslConfig.keystorePath();
      Objects.requireNonNull(keyStoreURL,
          "SSL key store path " + keyStoreURL + " is not in the classpath.");
      sslContextFactory.setProvider("Conscrypt");
      sslContextFactory.setKeyStorePath(keyStoreURL.toString());
      sslContextFactory.setKeyStorePassword(sslConfig.keystorePassword());
      // The pattern removes any suite whose name ends in _MD5 or _SHA1, whatever the configured
      // include list holds.
      sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA1)$");
      sslContextFactory.setIncludeCipherSuites(sslConfig.cipherSuites());
      // The comparator moves HTTP/2-acceptable suites to the front, and setUseCipherSuitesOrder
      // makes the server's order win over the client's.
      sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
      sslContextFactory.setUseCipherSuitesOrder(true);

      HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);

      ConnectionFactory[] connectionFactories;

      if (httpConf.http2()) {
        HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory(httpConfig);
        ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
        // Clients that send no ALPN extension fall back to HTTP/1.1.
        alpn.setDefaultProtocol(http.getProtocol());
        // After the handshake, TLS hands the connection to the ALPN factory, which passes it to h2
        // or HTTP/1.1 depending on the negotiated protocol.
        SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
        connectionFactories = new ConnectionFactory[]{ssl, alpn, h2, http};
      } else {
        // Without HTTP/2, TLS leads straight to HTTP/1.1.
        SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, http.getProtocol());
        connectionFactories = new ConnectionFactory[]{ssl, http};
      }

      ServerConnector sslConnector = new ServerConnector(server, null, null, bufferPool, -1, -1,
          connectionFactories);
      sslConnector.setPort(sslConfig.port());
      sslConnector.setIdleTimeout(httpConf.idleTimeout());
      server.addConnector(sslConnector);
    }
  }

  /**
   * A HandlerList tries its handlers in order until one marks the request handled, so the order of
   * the addHandler calls below is the processing order.
   */
  public void configureRootHandlers(QuavilorConfiguration configuration, Server server)
      throws Exception {
    HandlerList allHandlers = new HandlerList();

    // Gzip wraps the whole list. Only the four listed methods are compressed, and the empty
    // exclusion array exempts no user agent.
    if (configuration.http().gzip()) {
      GzipHandler handler = new GzipHandler();
      handler.setHandler(allHandlers);
      handler.setIncludedMethods("GET", "POST", "PUT", "DELETE");
      handler.setExcludedAgentPatterns(new String[0]);
      server.setHandler(handler);
    } else {
      server.setHandler(allHandlers);
    }

    // Rate limiting comes first, so a limited request ends before CORS, logging or routing see it.
    allHandlers.addHandler(new RateLimitingHandler(getModule()));
    allHandlers.addHandler(new CorsHandler(getModule()));

    URI logging = configuration.http().logging();
    if (logging != null) {
      RequestLogHandler logHandler = new RequestLogHandler();

      // An unknown scheme throws here, which makes start() fail.
      switch (logging.getScheme()) {
        case "mongo":
          RequestLog accessLogger = getModule().moduleInstance(AccessLogger.class);
          logHandler.setRequestLog(accessLogger);
          break;
        case "file":
          // Log lines are written asynchronously to the URI's path through a queue of up to 1024
          // entries, and setLogLatency adds each request's duration.
          NCSARequestLog ncsalogger = new AsyncNCSARequestLog(logging.getPath(),
              new BlockingArrayQueue<>(1024));

          ncsalogger.setLogLatency(true);
          logHandler.setRequestLog(ncsalogger);
          break;
        case "log":
          // Writes the method, URI and all headers of each request and response to the application
          // log at info level.
          logHandler.setRequestLog((request1, response) -> {
            LOG.info("Request: " + request1.getMethod() + " " + request1.getRequestURI() + "\n"
                + request1.getHttpFields().toString());
            LOG.info("Response: " + response.getStatus() + " " + response.getReason() + "\n"
                + response.getHttpFields().toString());
          });
          break;
        default:
          throw new IllegalArgumentException(
              "request logging scheme " + logging.getScheme() + " is unknown.");
      }
      allHandlers.addHandler(logHandler);
    }

    // REST routes live under apiBasePath. This handler is tried before the servlet context on the
    // same path, which serves the websocket and metrics endpoints.
    ContextHandler restHandler = new ContextHandler(configuration.apiBasePath());
    restHandler.setHandler(getModule().moduleInstance(RestRouter.class));
    allHandlers.addHandler(restHandler);

    ServletContextHandler apiServletContext = new ServletContextHandler(
        ServletContextHandler.SESSIONS);
    apiServletContext.setContextPath(configuration.apiBasePath());
    allHandlers.addHandler(apiServletContext);
    if (configuration.websockets().enabled()) {
      QuavilorConfiguration.WebSocketsConfig wsConfig = configuration.websockets();

      ServerContainer wscontainer = WebSocketServerContainerInitializer
          .configureContext(apiServletContext);
      wscontainer.setDefaultMaxSessionIdleTimeout(wsConfig.idleTimeout());

      EventSocketConfigurator configurator = new EventSocketConfigurator(getModule());
      ServerEndpointConfig config = ServerEndpointConfig.Builder.create(EventSocket.class, "/events")
          .configurator(configurator).build();

      // Endpoint code can read the converter service from the user properties under its class
      // name.
      config.getUserProperties().put(ConverterService.class.getName(), getConverterService());

      try {
        wscontainer.addEndpoint(config);
      } catch (DeploymentException e) {
        // A failed deployment only logs a warning, and the server runs without the event socket.
        LOG.warn("Websocket startup failed", e);
      }
    }

    //Metrics handler on api path
    if (configuration.metrics().enabled()) {
      apiServletContext.addServlet(new ServletHolder(
              new MetricsServlet(getModule().moduleInstance(MetricRegistry.class))),
          "/metrics");
    }

    if (configuration.dashboard() != null) {
      ContextHandler webHandler = new ContextHandler("/dashboard");
      ResourceHandler resourceHandler = new ResourceHandler(new ResourceService() {
        private final CachingService cachingService = getModule()
            .moduleInstance(CachingService.class);

        @Override
        protected void notFound(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
          // A missing file under /dashboard is served as /index.html. A missing index.html itself
          // gets the normal not-found, which stops endless forwarding.
          if (request.getPathInfo().equals("/index.html")) {
            super.notFound(request, response);
          } else {
            RequestDispatcher dispatcher = request.getRequestDispatcher("/index.html");
            try {
              dispatcher.forward(request, response);
            } catch (ServletException e) {
              throw new IOException(e);
            }
          }
        }

        @Override
        protected void putHeaders(HttpServletResponse response, HttpContent content, long contentLength) {
          super.putHeaders(response, content, contentLength);
          // Browsers may cache dashboard files for the default TTL, while Surrogate-Control lets
          // shared caches keep them for the maximum TTL. The fixed surrogate key tags all
          // dashboard responses together.
          String cacheControl = "public, max-age=" + cachingService.getDefaultTtl();
          response.setHeader(HttpHeader.CACHE_CONTROL.asString(), cacheControl);
          String surrogateControl = "public, max-age=" + cachingService.getMaxTtl();
          response.setHeader(QuavilorHttpHeader.SURROGATE_CONTROL.toString(), surrogateControl);
          response.setHeader(QuavilorHttpHeader.SURROGATE_KEY.toString(), "baqend-dashboard");
        }
      });
      resourceHandler
          .setResourceBase(configuration.nodeModules().resolve(configuration.dashboard()).toString());
      webHandler.setHandler(resourceHandler);
      allHandlers.addHandler(webHandler);
    }

    // Added last, so it only sees requests that nothing earlier handled. It delegates to the REST
    // handler and is told whether the dashboard is mounted.
    WWWBucketHandler wwwBucketHandler = new WWWBucketHandler(configuration.apiBasePath(),
        configuration.dashboard() != null);
    wwwBucketHandler.setHandler(restHandler);
    allHandlers.addHandler(wwwBucketHandler);
  }

  /**
   * Returns the configuration passed to the constructor.
   */
  public QuavilorConfiguration getConfiguration() {
    return configuration;
  }
}
