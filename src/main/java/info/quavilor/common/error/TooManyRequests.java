/*
 * A rate-limit error; the no-argument constructor falls back to a fixed message and reuses the
 * message constructor.
 */
package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

public class TooManyRequests extends RestException {

    public TooManyRequests() {
        this("Too many requests.");
    }

    public TooManyRequests(String message) {
        super(QuavilorStatusCodes.TOO_MANY_REQUESTS, message);
    }
}
