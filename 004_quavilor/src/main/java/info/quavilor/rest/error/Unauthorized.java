package info.quavilor.rest.error;

/**
 * HTTP 401 Unauthorized.
 */
public class Unauthorized extends RestException {

    public Unauthorized() {
        this("Unauthorized");
    }

    public Unauthorized(String message) {
        super(401, message);
    }

    public Unauthorized(String message, Throwable cause) {
        super(401, message, cause);
    }
}
