package info.quavilor.common.error;

import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.error.PreconditionFailed;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The given versions of these objects are not the current ones. Each ref carries the current
 * version, or NONE when the object no longer exists.
 */
public class ObjectOutOfDate extends PreconditionFailed {

    public ObjectOutOfDate(VersionedRef outdated) {
        super(message(Collections.singletonList(outdated)));
    }

    public ObjectOutOfDate(List<? extends VersionedRef> outdated) {
        super(message(outdated));
    }

    private static String message(List<? extends VersionedRef> outdated) {
        return "The objects " + outdated.stream().map(VersionedRef::getAsPath).collect(Collectors.joining(", "))
                + " are out of date.";
    }
}
