/*
 * Runs one availability check for the state service, for the caching and Node.js services when
 * they are enabled, and for each loaded binding, then builds a ServiceStatus from all results
 * together with the names marked as not essential. Each check runs on the shared Jetty thread
 * pool, and a timeout or exception becomes false instead of failing the combined future.
 */
package info.quavilor.server.services;

import info.quavilor.common.typesystem.HealthStatus;
import info.quavilor.common.typesystem.ServiceStatus;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;
import info.quavilor.server.Quavilor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the availability of the state coordinator, the bloom filter, the Node.js worker and every
 * loaded binding. The checks run in parallel; one that does not answer within two seconds counts
 * as unavailable.
 */
public class HealthService {
    private static final Logger LOG = LoggerFactory.getLogger(HealthService.class);
    private static final long CHECK_TIMEOUT_MS = 2000;

    private final Module module;
    private final StateService stateService;
    private final CachingService cachingService;
    private final NodeService nodeService;
    private final QueuedThreadPool pool;
    /**
     * Filled only in the constructor; the "state" check and the binding checks are never added
     * here.
     */
    private final Set<String> notEssential = new HashSet<>();

    @Inject
    public HealthService(Module module, StateService stateService, CachingService cachingService, NodeService nodeService,
                         QuavilorConfiguration configuration, QueuedThreadPool pool) {
        this.module = module;
        this.stateService = stateService;
        this.cachingService = cachingService;
        this.nodeService = nodeService;
        this.pool = pool;
        // Code modules are optional, and without --prefer-consistency requests are served with a
        // fallback bloom filter, so neither makes the server unhealthy.
        notEssential.add("node");
        if (!configuration.preferConsistency()) {
            notEssential.add("bloomfilter");
        }
    }

    public CompletableFuture<ServiceStatus> getStatus() {
        List<CompletableFuture<HealthStatus>> checks = new ArrayList<>();
        checks.add(check("state", stateService::isAvailable));
        // Disabled services get no check, so they are missing from the status rather than reported
        // unavailable.
        if (cachingService.isEnabled()) {
            checks.add(check("bloomfilter", cachingService::isAvailable));
        }
        if (nodeService.isEnabled()) {
            checks.add(check("node", nodeService::isAvailable));
        }
        // Bindings are named by their simple class name, so two instances of one class give two
        // entries with the same name.
        for (Quavilor binding : module.getCurrentInstances(Quavilor.class)) {
            checks.add(check(binding.getClass().getSimpleName(), binding::isAvailable));
        }
        // allOf waits for every check, so join inside thenApply does not block, and the result
        // list keeps the order in which checks were added.
        return CompletableFuture.allOf(checks.toArray(new CompletableFuture<?>[0]))
                .thenApply(v -> new ServiceStatus(checks.stream().map(CompletableFuture::join).collect(Collectors.toList()), notEssential));
    }

    private CompletableFuture<HealthStatus> check(String name, BooleanSupplier availability) {
        return CompletableFuture.supplyAsync(availability::getAsBoolean, pool)
                .completeOnTimeout(false, CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .exceptionally(e -> {
                    LOG.warn("Health check of {} failed", name, e);
                    return false;
                })
                .thenApply(available -> new HealthStatus(name, available));
    }
}
