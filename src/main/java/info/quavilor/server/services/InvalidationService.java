package info.quavilor.server.services;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.invalidators.BaqendInvalidator;
import info.quavilor.invalidators.FastlyInvalidator;
import info.quavilor.invalidators.Invalidator;
import info.quavilor.invalidators.VarnishInvalidator;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purges surrogate keys from every configured CDN or reverse proxy. Keys get the same "/app"
 * prefix that CachingService.addSurrogateKey puts on responses. Without configured invalidators
 * every call does nothing.
 */
public class InvalidationService {
    private static final Logger LOG = LoggerFactory.getLogger(InvalidationService.class);
    private static final List<Class<? extends Invalidator>> TYPES =
            List.of(BaqendInvalidator.class, FastlyInvalidator.class, VarnishInvalidator.class);

    private final String app;
    /**
     * Built on first use, because the invalidators sign their purge tokens with the TokenService,
     * which is configured only when the server starts.
     */
    private final Supplier<List<Invalidator>> invalidators;

    @Inject
    public InvalidationService(Module module, QuavilorConfiguration configuration) {
        this.app = configuration.app();
        this.invalidators = Suppliers.memoize(() -> createInvalidators(module, configuration));
    }

    private static List<Invalidator> createInvalidators(Module module, QuavilorConfiguration configuration) {
        List<Invalidator> result = new ArrayList<>();
        for (QuavilorConfiguration.InvalidatorConfig config : configuration.invalidator()) {
            if (!config.enabled()) {
                continue;
            }
            // The name is the invalidator's class name without "Invalidator", e.g. "fastly".
            Class<? extends Invalidator> type = TYPES.stream()
                    .filter(t -> t.getSimpleName().equalsIgnoreCase(config.name() + "Invalidator")).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown invalidator " + config.name()));
            // Each entry gets its own instance, so two entries of one kind keep their settings.
            Invalidator invalidator = module.inject(type);
            invalidator.setTargetLocation(config.location());
            invalidator.setApiKey(config.apiKey());
            invalidator.setServiceId(config.serviceId());
            LOG.info("Using invalidator {} for {}", config.name(), config.location());
            result.add(invalidator);
        }
        return result;
    }

    /**
     * Purges the key of a single resource, e.g. an object's or a file's path.
     */
    public void invalidate(String path) {
        invalidateKey(path);
    }

    /**
     * Query results are cached under the path of the bucket's query resource, so that key is
     * purged.
     */
    public void invalidate(String bucket, String query, int start, int count, String sort) {
        invalidateKey(Bucket.parse(bucket, Bucket.BucketType.db).getPath() + "/query");
    }

    /**
     * Purges the key every response of this app carries.
     */
    public void invalidateApp() {
        purge(List.of("/" + app), false);
    }

    public void invalidateKey(String key) {
        invalidateKeys(List.of(key), false);
    }

    public void invalidateKeys(List<String> keys) {
        invalidateKeys(keys, false);
    }

    public void invalidateKeys(List<String> keys, boolean soft) {
        purge(keys.stream().map(key -> "/" + app + (key.startsWith("/") ? key : "/" + key)).collect(Collectors.toList()), soft);
    }

    private void purge(List<String> keys, boolean soft) {
        if (keys.isEmpty()) {
            return;
        }
        for (Invalidator invalidator : invalidators.get()) {
            CompletableFuture<Void> future;
            try {
                future = keys.size() == 1 ? invalidator.invalidateKey(keys.get(0), soft) : invalidator.invalidateKeys(keys, soft);
            } catch (RuntimeException e) {
                future = CompletableFuture.failedFuture(e);
            }
            future.exceptionally(e -> {
                LOG.warn("Unable to purge {} keys with {}", keys.size(), invalidator, e);
                return null;
            });
        }
    }
}
