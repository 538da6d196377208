/*
 * Runs an endless polling loop that asks a strategy to act on a queue, then sleeps for whatever
 * remains of the strategy's check interval.
 */
package info.quavilor.server.queuing;

import info.quavilor.pluggable.types.data.OObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QueueWorker<O extends OObject> implements Runnable {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final DecisionStrategy strategy;
    private final Queue<O> queue;

    public QueueWorker(Queue<O> queue, DecisionStrategy strategy) {
        this.queue = queue;
        this.strategy = strategy;
    }

    @Override
    public void run() {

        while (true) {

            long checkStart = System.nanoTime();

            // The strategy receives the cached thread pool, so flushes can run off this loop
            // thread.
            strategy.decide(queue, executor);

            try {
                long sleep = strategy.nextCheckIn(checkStart);
                // A non-positive value means the check overran its interval, so the next check
                // starts at once.
                if (sleep > 0) {
                    Thread.sleep(sleep);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
