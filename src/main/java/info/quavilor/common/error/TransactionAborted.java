package info.quavilor.common.error;

import info.quavilor.rest.error.Conflict;

/**
 * The transaction could not be committed and none of its changes were written.
 */
public class TransactionAborted extends Conflict {

    public TransactionAborted(String message) {
        super(message);
    }

    public TransactionAborted(String message, Throwable cause) {
        super(message, cause);
    }
}
