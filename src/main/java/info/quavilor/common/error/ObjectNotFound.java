/*
 * A not-found error for a missing object, whose message names the object by its path.
 */
package info.quavilor.common.error;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.error.NotFound;

public class ObjectNotFound extends NotFound {

    public ObjectNotFound(Ref ref) {
        super("The object " + ref.getAsPath() + " is not found.");
    }
}
