/*
 * Picks the storage backend for a bucket: the user, role and device buckets always map to mongo,
 * and every other bucket gets the configured default backend.
 */
package info.quavilor.server.provider;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.BackendTypeProvider;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.util.Inject;

public class DefaultBackendTypeProvider implements BackendTypeProvider {

    private final QuavilorConfiguration config;

    @Inject
    public DefaultBackendTypeProvider(QuavilorConfiguration configuration) {
        this.config = configuration;
    }

    @Override
    public BackendType provideBackend(Bucket b) {
        // equals is called on the argument itself, so a null bucket raises NullPointerException
        // instead of reaching the default.
        if (b.equals(Bucket.USER) || b.equals(Bucket.ROLE) || b.equals(Bucket.DEVICE)) {
            return BackendType.mongo;
        } else {
            return config.defaultBackend();
        }
    }
}
