/*
 * Declares the change of selected fields of a stored object, returning the updated object. The
 * default overload wraps one UpdateOperation in an Update and delegates to the abstract method, so
 * an implementation writes the update logic once.
 */
package info.quavilor.pluggable;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.error.BadRequest;

/**
 * Changes single fields of a stored object
 */
public interface PartialUpdate {

	/**
	 * @return the updated object
	 */
	public OObject partialUpdate(ObjectRef ref, Update update, UserInfo userInfo) throws BadRequest, ObjectOutOfDate, ObjectNotFound, PermissionDenied, MultipleUpdateOperationsForbidden;

	/**
	 * Applies a single operation as an update of its own.
	 */
	public default OObject partialUpdate(ObjectRef ref, UpdateOperation updateOperation, UserInfo userInfo) throws BadRequest, ObjectOutOfDate, ObjectNotFound, PermissionDenied, MultipleUpdateOperationsForbidden {
		// Both overloads share one code path, so a single operation fails with the same exceptions
		// as a full Update would.
		return partialUpdate(ref, new Update(updateOperation), userInfo);
	}
}
