package info.quavilor.server.services;

import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.pluggable.OidResolver;
import info.quavilor.rest.util.Inject;

/**
 * Gives refs without an id a freshly generated one; refs that have an id are returned unchanged.
 */
public class DefaultOidResolver implements OidResolver {

    private final KeyGenerator keyGenerator;

    @Inject
    public DefaultOidResolver(KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    @Override
    public ObjectRef resolve(ObjectRef ref) {
        ObjectId id = ref.getId();
        if (id != null && !id.isNew()) {
            return ref;
        }
        // The version the client matched against is kept.
        return ObjectRef.of(ref.getBucket(), new ObjectId(keyGenerator.generateKey(ref.getBucket())), ref.getVersion());
    }
}
