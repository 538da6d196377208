package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * Wrong username or password, or an invalid or expired token.
 */
public class BadCredentials extends RestException {

    public BadCredentials(String message) {
        super(QuavilorStatusCodes.BAD_CREDENTIALS, message);
    }
}
