/*
 * Routes key generation to one of two registered KeyGenerator implementations, choosing per call
 * by whether the target bucket is a log bucket. The constructor resolves both generators once from
 * the registry. When the mongolog implementation is registered, log buckets go to it and all
 * others go to the mongo one; otherwise a single implementation serves both.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.Set;

public class KeyGeneratorMediator implements KeyGenerator {

    private final KeyGenerator logKeyGenerator;
    private final KeyGenerator keyGenerator;

    @Inject
    public KeyGeneratorMediator(final QuavilorRegistry registry) {
        Set<String> implementations = registry.getAvailableImplementations(KeyGenerator.class);
        if (implementations.contains(BackendType.mongolog.name())) {
            logKeyGenerator = registry.getImplementation(KeyGenerator.class, BackendType.mongolog.name());
            keyGenerator = registry.getImplementation(KeyGenerator.class, BackendType.mongo.name());
        } else {
            keyGenerator = registry.getAnyImplementation(KeyGenerator.class);
            logKeyGenerator = keyGenerator;
        }
    }

    /**
     * Picks the generator for a bucket. When no mongolog implementation was found, both fields
     * hold the same instance, so the choice makes no difference.
     */
    private KeyGenerator getKeyGenerator(final Bucket bucket) {
        if (bucket.isLog()) {
            return logKeyGenerator;
        } else {
            return keyGenerator;
        }
    }

    @Override
    public int incrementKey(final Bucket bucket) {
        return getKeyGenerator(bucket).incrementKey(bucket);
    }

    @Override
    public String generateKey(final Bucket bucket) {
        return getKeyGenerator(bucket).generateKey(bucket);
    }

    @Override
    public String computeKey(final String tid, final ObjectRef tmpId) {
        // Routed by the bucket of the temporary reference, not by the transaction id.
        return getKeyGenerator(tmpId.getBucket()).computeKey(tid, tmpId);
    }
}
