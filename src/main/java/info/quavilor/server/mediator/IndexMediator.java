/*
 * Routes index operations to an Index implementation chosen by bucket. The constructor maps every
 * registered implementation name to its instance. getDelegate sends the fixed system buckets in
 * MONGO_BUCKETS to the mongo entry, and all other buckets to nsql when it is registered, otherwise
 * to mongo.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.Index;
import info.quavilor.predefined.BackendType;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IndexMediator implements Index {

    private Map<String, Index> delegates;
    private static final List<Bucket> MONGO_BUCKETS = Arrays.asList(
            Bucket.USER, Bucket.ROLE, Bucket.DEVICE, Bucket.APP_LOG, Bucket.ACCESS_LOG, Bucket.SPEED_KIT_ASSET, Bucket.CRONJOB, Bucket.CRONJOB_STATUS
    );

    @Inject
    public IndexMediator(QuavilorRegistry registry) {
        Set<String> implementations = registry.getAvailableImplementations(Index.class);
        // The keys come from a Set, so Collectors.toMap never meets a duplicate name.
        this.delegates = implementations.stream()
                .map(impl -> new AbstractMap.SimpleImmutableEntry<>(impl, (Index) registry.getImplementation(Index.class, impl)))
                .collect(Collectors.toMap(
                        AbstractMap.SimpleImmutableEntry::getKey,
                        AbstractMap.SimpleImmutableEntry::getValue));
    }

    private Index getDelegate(Bucket bucket) {
        // For example, Bucket.USER always uses mongo, while any other bucket uses nsql if that
        // name is registered and mongo otherwise.
        if (MONGO_BUCKETS.contains(bucket)) {
            return this.delegates.get(BackendType.mongo.name());
        } else {
            // getOrDefault evaluates the mongo fallback eagerly, but that value is used only when
            // no nsql entry exists.
            return this.delegates.getOrDefault(BackendType.nsql.name(), this.delegates.get(BackendType.mongo.name()));
        }
    }

    @Override
    public List<QuavilorIndex> getIndexes(Bucket bucket) {
        return getDelegate(bucket).getIndexes(bucket);
    }

    @Override
    public void createIndex(Bucket bucket, QuavilorIndex index) throws RestException {
        getDelegate(bucket).createIndex(bucket, index);
    }

    @Override
    public void dropIndex(Bucket bucket, QuavilorIndex index) {
        getDelegate(bucket).dropIndex(bucket, index);
    }

    @Override
    public void dropAllIndexes(Bucket bucket) {
        getDelegate(bucket).dropAllIndexes(bucket);
    }
}
