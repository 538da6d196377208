/*
 * Forwards partial updates to one PartialUpdate implementation picked from the registry at
 * construction, preferring one whose name does not start with the mongo backend name. If the
 * registry reports none available, the delegate stays null and both update methods throw
 * UnsupportedOperationException instead of forwarding.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.PartialUpdate;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.Set;

public class PartialUpdateMediator implements PartialUpdate {

    private final PartialUpdate delegate;

    @Inject
    public PartialUpdateMediator(final QuavilorRegistry registry) {
        if (registry.isAvailable(PartialUpdate.class)) {
            Set<String> implementations = registry.getAvailableImplementations(PartialUpdate.class);
            // With several implementations, any name not starting with the mongo name wins:
            // {mongo, foo} gives foo. If every name starts with it, as in {mongo, mongolog}, the
            // plain mongo name is used. If several names qualify, findAny on the set's stream may
            // return any of them.
            if (implementations.size() > 1) {
                String impl = implementations.stream().filter(name -> !name.startsWith(BackendType.mongo.name())).findAny().orElse(BackendType.mongo.name());
                delegate = registry.getImplementation(PartialUpdate.class, impl);
            } else {
                delegate = registry.getAnyImplementation(PartialUpdate.class);
            }
        } else {
            delegate = null;
        }
    }

    @Override
    public OObject partialUpdate(final ObjectRef ref,
                                 final UpdateOperation updateOperation,
                                 final UserInfo userInfo)
            throws PermissionDenied, ObjectNotFound,
            MultipleUpdateOperationsForbidden,
            BadRequest, ObjectOutOfDate {
        // Checked on every call because the delegate is fixed at construction; the Update overload
        // repeats the same guard.
        if (delegate == null) {
            throw new UnsupportedOperationException("No implementation is available for partial updates.");
        }
        return delegate.partialUpdate(ref, updateOperation, userInfo);
    }

    @Override
    public OObject partialUpdate(final ObjectRef ref,
                                 final Update update,
                                 final UserInfo userInfo)
            throws BadRequest,
            ObjectOutOfDate,
            ObjectNotFound,
            PermissionDenied,
            MultipleUpdateOperationsForbidden {
        if (delegate == null) {
            throw new UnsupportedOperationException("No implementation is available for partial updates.");
        }
        return delegate.partialUpdate(ref, update, userInfo);
    }
}
