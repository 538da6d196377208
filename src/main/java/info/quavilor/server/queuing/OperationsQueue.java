/*
 * A deque of timestamped operations that batches messages. drain empties it in one call and
 * records when that happened, and flush passes the drained messages as a single stream to the
 * subclass's doFlush. The age and idle readings measure from the oldest and newest entries, return
 * -1 when the deque is empty, and are read by a flushing strategy.
 */
package info.quavilor.server.queuing;

import info.quavilor.common.typesystem.Message;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Stream;

public abstract class OperationsQueue<M extends Message<?,?>> extends LinkedBlockingDeque<Operation<M>> {

    private long lastDrain;

    public ArrayList<Operation<M>> drain() {
        ArrayList<Operation<M>> current = new ArrayList<>(size());
        drainTo(current);
        lastDrain = System.nanoTime();
        return current;
    }

    public long getIdleTime() {
        Operation<M> last = peekLast();
        if (last == null) {
            return -1;
        }
        return System.nanoTime() - last.getGenerationTime();
    }

    public long getAge() {
        Operation<M> first = peekFirst();
        if (first == null) {
            return -1;
        }
        return System.nanoTime() - first.getGenerationTime();
    }

    /**
     * Despite the name, this returns the nanoseconds elapsed since the last drain, not the drain
     * timestamp itself.
     */
    public long getLastDrain() {
        return System.nanoTime() - lastDrain;
    }

    public void flush() {
        ArrayList<Operation<M>> toFlush = drain();
        if (!toFlush.isEmpty()) {
            doFlush(toFlush.stream().map(it -> it.getMessage()));
        }
    }

    protected abstract void doFlush(Stream<M> current);


}
