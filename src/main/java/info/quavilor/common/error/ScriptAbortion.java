/*
 * An error with the script-abortion status code that passes the script's own message through
 * unchanged.
 */
package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * A handler script rejected the operation.
 */
public class ScriptAbortion extends RestException {

    public ScriptAbortion(String message) {
        super(QuavilorStatusCodes.SCRIPT_ABORTION, message);
    }
}
