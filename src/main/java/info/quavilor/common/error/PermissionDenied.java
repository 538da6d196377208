/*
 * Reports a forbidden operation with the permission-denied status code; the no-argument
 * constructor supplies a generic message and delegates to the other constructor.
 */
package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

public class PermissionDenied extends RestException {

    public PermissionDenied() {
        this("The user has no permission for this operation.");
    }

    public PermissionDenied(String message) {
        super(QuavilorStatusCodes.PERMISSION_DENIED, message);
    }
}
