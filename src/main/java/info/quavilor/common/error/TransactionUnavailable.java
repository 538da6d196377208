package info.quavilor.common.error;

import info.quavilor.rest.error.ServiceUnavailable;

/**
 * The outcome of a validated transaction is unknown until its recovery has run.
 */
public class TransactionUnavailable extends ServiceUnavailable {

    public TransactionUnavailable(String message, Throwable cause) {
        super(message, cause);
    }
}
