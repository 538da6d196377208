package info.quavilor.pluggable;

import info.quavilor.predefined.BackendType;

/**
 * Provides the {@link SchemaVerifier} of a backend
 */
public interface SchemaVerifierProvider {

	public SchemaVerifier getVerifier(BackendType backendType);
}
