/*
 * An error with the syntax-error status code, carrying the caller's description of the problem.
 */
package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

public class SyntaxError extends RestException {

    public SyntaxError(String message) {
        super(QuavilorStatusCodes.SYNTAX_ERROR, message);
    }
}
