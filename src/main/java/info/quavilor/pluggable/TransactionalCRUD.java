package info.quavilor.pluggable;

import info.quavilor.common.error.InvalidPartialUpdate;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to read and write all object data that is necessary for a transaction commit
 */
public interface TransactionalCRUD {

	/**
	 * Loads the metadata objects for the given ids in a single request.
	 *
	 * @param ids A collection of ids to load
	 * @return a map with ids as keys and metadata objects as values
	 */
	public Map<String, OObject> loadMetadata(Collection<ObjectRef> ids);

	/**
	 * Updates all objects for the given version and all metadata objects. This method should process all updates
	 * in a single transaction to guarantee ACID properties.
	 *
	 * @param version               the new version
	 * @param metadataObjects       the metadata objects to update
	 * @param partialUpdateVersions the version of each partial updated key
	 */
	public Collection<OObject> updateAll(Version version, Collection<OObject> metadataObjects,
										 List<info.quavilor.common.typesystem.PartialUpdate> partialUpdateVersions);

	/**
	 * Deletes all entities associated with the given ids.
	 *
	 * @param deletedKeys the ids to delete
	 */
	public void deleteAll(Collection<ObjectRef> deletedKeys);

	/**
	 * This has no return value. A normal return means the update is accepted for the object with
	 * this id, and rejection is signalled only by throwing InvalidPartialUpdate.
	 */
	public void validatePartialUpdates(ObjectRef id, Update update) throws InvalidPartialUpdate;
}
