/*
 * Carries the outcome of a version check: either the list of outdated references, or the changed
 * objects to store and the references to delete.
 */
package info.quavilor.server.services.validation;

import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.Collection;
import java.util.List;

public class ValidationResult<T extends VersionedRef> {

	private List<? extends VersionedRef> outdated;
	private Collection<? extends VersionedRef> deleted;
	private Collection<T> changed;

	public ValidationResult(final List<? extends VersionedRef> outdated) {
		this.outdated = outdated;
	}

	public ValidationResult(final Collection<T> changed, final Collection<? extends VersionedRef> deleted) {
		this.changed = changed;
		this.deleted = deleted;
	}

	/**
	 * Only the two-argument constructor leaves outdated null, so only it yields success.
	 */
	public boolean success() {
		return outdated == null;
	}

	public Collection<T> toStore() {
		return changed;
	}

	public Collection<? extends VersionedRef> toDelete() {
		return deleted;
	}

	public List<? extends VersionedRef> outdated() {
		return outdated;
	}
}
