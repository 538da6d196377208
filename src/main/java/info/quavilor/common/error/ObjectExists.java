/*
 * A conflict raised when an object already exists, naming it by the path of its ref.
 */
package info.quavilor.common.error;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.error.Conflict;

public class ObjectExists extends Conflict {

    public ObjectExists(Ref ref) {
        super("The object " + ref.getAsPath() + " already exists.");
    }
}
