/*
 * Holds a single OidResolver, starting with the injected default; provide returns whichever
 * resolver is current.
 */
package info.quavilor.server.provider;

import info.quavilor.pluggable.OidResolver;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.rest.util.Inject;

public class DefaultOidResolverProvider implements OidResolverProvider {

    private OidResolver resolver;

    @Inject
    public DefaultOidResolverProvider(OidResolver defaultOidResolver) {
        this.resolver = defaultOidResolver;
    }

    @Override
    public OidResolver provide() {
        return resolver;
    }

    /**
     * Overwrites rather than adds, so only the last registered resolver is returned by every later
     * provide call.
     */
    public void registerResolver(OidResolver resolver) {
        this.resolver = resolver;
    }

}
