package info.quavilor.rest.error;

/**
 * HTTP 404 Not Found.
 */
public class NotFound extends RestException {

    public NotFound() {
        this("Not Found");
    }

    public NotFound(String message) {
        super(404, message);
    }

    public NotFound(String message, Throwable cause) {
        super(404, message, cause);
    }
}
