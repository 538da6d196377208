/*
 * Fixes status 412; it is built from a message only, without a cause.
 */
package info.quavilor.rest.error;

/**
 * HTTP 412 Precondition Failed.
 */
public class PreconditionFailed extends RestException {

    public PreconditionFailed(String message) {
        super(412, message);
    }
}
