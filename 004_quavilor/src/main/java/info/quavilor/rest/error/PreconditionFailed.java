package info.quavilor.rest.error;

/**
 * HTTP 412 Precondition Failed.
 */
public class PreconditionFailed extends RestException {

    public PreconditionFailed() {
        this("Precondition Failed");
    }

    public PreconditionFailed(String message) {
        super(412, message);
    }

    public PreconditionFailed(String message, Throwable cause) {
        super(412, message, cause);
    }
}
