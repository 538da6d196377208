/*
 * Resolves users by name, reference or OAuth identity, and looks up a user's roles, by forwarding
 * to one UserAndRoles implementation taken from the registry.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.Collection;

public class UserAndRolesMediator implements UserAndRoles {

    private UserAndRoles delegate;

    @Inject
    public UserAndRolesMediator(final QuavilorRegistry registry) {
        // When the registry reports none available, the delegate is left null and each lookup
        // below would dereference it, so callers need a registered implementation.
        if (registry.isAvailable(UserAndRoles.class)) {
            delegate = registry.getAnyImplementation(UserAndRoles.class);
        }
    }

    @Override
    public OUser getUserByName(final String username) {
        return delegate.getUserByName(username);
    }

    @Override
    public OUser getUser(final ObjectRef id) {
        return delegate.getUser(id);
    }

    @Override
    public Collection<ObjectRef> getRolesByUser(final ObjectRef userRef) {
        return delegate.getRolesByUser(userRef);
    }

    @Override
    public OUser getUserByOAuth(final String provider, final String oauthUserId) {
        return delegate.getUserByOAuth(provider, oauthUserId);
    }
}
