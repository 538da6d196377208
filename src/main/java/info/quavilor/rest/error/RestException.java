package info.quavilor.rest.error;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * An error that is answered with an HTTP status code. Subclasses fix the status; the status
 * constructors are public so that converters can rebuild errors received from other servers.
 */
public class RestException extends Exception {

    private final int statusCode;

    private boolean remote;

    public RestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public RestException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * Returns the RestException behind the throwable, unwrapping CompletionException,
     * ExecutionException, I/O exceptions and plain RuntimeExceptions (e.g. a checked error thrown
     * out of a lambda) that carry a RestException. Anything else becomes an InternalServerError.
     */
    public static RestException of(Throwable throwable) {
        Throwable t = throwable;
        while (!(t instanceof RestException) && t.getCause() != null
                && (t instanceof CompletionException || t instanceof ExecutionException
                || t instanceof IOException || t instanceof UncheckedIOException
                || t.getClass() == RuntimeException.class)) {
            t = t.getCause();
        }
        if (t instanceof RestException) {
            return (RestException) t;
        }
        if (t instanceof IOException || t instanceof UncheckedIOException) {
            // an I/O failure without a RestException behind it is reported as it was thrown
            t = throwable;
        }
        return new InternalServerError(t.getMessage() != null ? t.getMessage() : t.toString(), t);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True when the error was received from another server rather than raised here.
     */
    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
