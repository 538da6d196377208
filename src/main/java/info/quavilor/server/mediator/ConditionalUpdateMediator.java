/*
 * Forwards conditional updates to a registered ConditionalUpdate implementation, if the registry
 * has one when the mediator is built.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.ConditionalUpdate;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

public class ConditionalUpdateMediator implements ConditionalUpdate {

    private final ConditionalUpdate delegate;

    /**
     * Construct a new ConditionalUpdateMediator with the given registry.
     *
     * @param registry The registry to find implementations of modules.
     */
    @Inject
    public ConditionalUpdateMediator(QuavilorRegistry registry) {
        if (registry.isAvailable(ConditionalUpdate.class)) {
            delegate = registry.getAnyImplementation(ConditionalUpdate.class);
        } else {
            // Without an implementation the delegate stays null, and calls fail in
            // conditionalUpdate rather than at construction.
            delegate = null;
        }
    }

    @Override
    public Long conditionalUpdate(Bucket bucket, String condition, Update update, UserInfo userInfo) throws BadRequest, QueryNotSupported {
        if (delegate == null) {
            throw new UnsupportedOperationException("No implementation is available for conditional updates.");
        }
        // The delegate's Long result is returned as given, and its BadRequest or QueryNotSupported
        // is thrown unchanged.
        return delegate.conditionalUpdate(bucket, condition, update, userInfo);
    }
}
