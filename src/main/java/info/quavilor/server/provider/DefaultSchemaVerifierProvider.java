/*
 * Finds the SchemaVerifier for a backend by asking the registry for an implementation of the
 * SchemaVerifier interface, keyed by the backend's enum name.
 */
package info.quavilor.server.provider;

import info.quavilor.pluggable.SchemaVerifier;
import info.quavilor.pluggable.SchemaVerifierProvider;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

public class DefaultSchemaVerifierProvider implements SchemaVerifierProvider {

    private final QuavilorRegistry registry;

    @Inject
    public DefaultSchemaVerifierProvider(QuavilorRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SchemaVerifier getVerifier(BackendType backendType) {

        // name() is the declared constant name, so BackendType.mongo is looked up as "mongo"; a
        // null backendType throws NullPointerException.
        return registry.getImplementation(SchemaVerifier.class, backendType.name());

    }
}
