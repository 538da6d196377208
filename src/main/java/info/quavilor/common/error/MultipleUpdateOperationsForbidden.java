package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * Two operations of one partial update touch the same or overlapping paths.
 */
public class MultipleUpdateOperationsForbidden extends RestException {

    public MultipleUpdateOperationsForbidden(String path) {
        super(400, "Only one update operation is allowed on the path " + path + ".");
    }
}
