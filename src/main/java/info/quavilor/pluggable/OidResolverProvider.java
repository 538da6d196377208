package info.quavilor.pluggable;

/**
 * Provides the {@link OidResolver} in use
 */
public interface OidResolverProvider {

	public OidResolver provide();
}
