package info.quavilor.pluggable;

import info.quavilor.common.typesystem.ObjectRef;

/**
 * Turns a requested reference into the reference of the stored object, e.g. gives a new object its id
 */
public interface OidResolver {

	public ObjectRef resolve(ObjectRef ref);
}
