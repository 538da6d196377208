package info.quavilor.pluggable;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.BackendType;

/**
 * Chooses the backend which stores the objects of a bucket
 */
public interface BackendTypeProvider {

	public BackendType provideBackend(Bucket bucket);
}
