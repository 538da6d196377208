/*
 * Checks each used, changed and deleted reference against a map of current objects keyed by path.
 * Every version mismatch or missing object goes into a set of outdated references. If the set is
 * non-empty, the result is a failure listing them; otherwise the changed and deleted collections
 * are passed through as they are.
 */
package info.quavilor.server.services.validation;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Validator {

	public static <T extends VersionedRef> ValidationResult<T> validate(final Map<String, ? extends VersionedRef> database, final Collection<? extends VersionedRef> used, final Collection<T> changed,
					final Collection<? extends VersionedRef> deleted) {

		final Set<VersionedRef> outdated = new HashSet<>();

		used.forEach(expected -> compare(database, outdated, expected));
		changed.forEach(expected -> compare(database, outdated, expected));
		deleted.forEach(expected -> compare(database, outdated, expected));

		if (!outdated.isEmpty()) {
			return new ValidationResult<>(new ArrayList<>(outdated));
		} else {
			return new ValidationResult<>(changed, deleted);
		}


	}

	private static void compare(final Map<String, ? extends VersionedRef> database, final Collection<VersionedRef> outdated, final VersionedRef expected) {
		// A reference with no version asserts nothing and is never reported.
		if (expected.getVersion().isNone()) {
			return;
		}

		VersionedRef databaseObject = database.get(expected.getAsPath());

		// A stale version reports the database's current reference, and a missing object is
		// reported with Version.NONE.
		if (databaseObject != null && databaseObject.getVersion().neq(expected.getVersion())) {
			// Conflict
			outdated.add(ObjectRef.of(databaseObject));
		} else if (databaseObject == null) {
			// Conflict
			outdated.add(ObjectRef.of(expected.getBucket(), expected.getId(), Version.NONE));
		}

	}

}
