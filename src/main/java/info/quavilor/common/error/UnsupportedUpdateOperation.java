/*
 * A bad-request error whose message names an update operation that was reported as not supported.
 */
package info.quavilor.common.error;

import info.quavilor.rest.error.BadRequest;

public class UnsupportedUpdateOperation extends BadRequest {

    public UnsupportedUpdateOperation(String operation) {
        super("The update operation " + operation + " is not supported.");
    }
}
