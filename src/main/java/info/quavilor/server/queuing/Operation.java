/*
 * Wraps a message together with the System.nanoTime reading taken at construction, which queue age
 * and idle checks measure from.
 */
package info.quavilor.server.queuing;

import info.quavilor.common.typesystem.Message;

public class Operation<M extends Message<?,?>> {

    private final long generated;
    private final M message;

    public Operation(M message) {
        this.message = message;
        this.generated = System.nanoTime();
    }

    public long getGenerationTime() {
        return generated;
    }

    public M getMessage() {
        return message;
    }
}
