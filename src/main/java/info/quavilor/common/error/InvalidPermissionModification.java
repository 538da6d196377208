package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * A write would leave the writing user without write permission on the object.
 */
public class InvalidPermissionModification extends RestException {

    public InvalidPermissionModification() {
        super(QuavilorStatusCodes.INVALID_PERMISSION_MODIFICATION, "The new ACL must keep the write permission of the current user.");
    }
}
