/*
 * Forwards batch metadata loads, bulk updates and deletes, and partial-update validation to one
 * TransactionalCRUD implementation. That implementation is taken from the registry only when the
 * registry reports the interface available.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.InvalidPartialUpdate;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.TransactionalCRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TransactionalCRUDMediator implements TransactionalCRUD {

    private final TransactionalCRUD delegate;

    @Inject
    public TransactionalCRUDMediator(final QuavilorRegistry registry) {
        if (registry.isAvailable(TransactionalCRUD.class)) {
            delegate = registry.getAnyImplementation(TransactionalCRUD.class);
        } else {
            // Without an implementation the delegate stays null, and the methods below dereference
            // it unchecked, so they may only be called when the registry offered one.
            delegate = null;
        }
    }

    @Override
    public Map<String, OObject> loadMetadata(final Collection<ObjectRef> refs) {
        return delegate.loadMetadata(refs);
    }

    @Override
    public Collection<OObject> updateAll(final Version version, final Collection<OObject> updates, final List<PartialUpdate> partialUpdates) {
        // Full-object updates and partial updates are handed over in a single call together with
        // the version.
        return delegate.updateAll(version, updates, partialUpdates);
    }

    @Override
    public void deleteAll(final Collection<ObjectRef> deletes) {
        delegate.deleteAll(deletes);
    }

    @Override
    public void validatePartialUpdates(final ObjectRef ref, final Update update) throws InvalidPartialUpdate {
        delegate.validatePartialUpdates(ref, update);
    }
}
