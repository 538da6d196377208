/*
 * Schedules a flush on the executor for any queue whose newest entry has waited maxIdle or whose
 * oldest entry has waited maxAge, and paces checks at a fixed period.
 */
package info.quavilor.server.queuing;

import java.util.concurrent.ExecutorService;

public class SimpleStrategy implements DecisionStrategy {

    private final long maxIdle;
    private final long maxAge;
    private final long checkedEvery;

    public SimpleStrategy(int maxIdle, int maxAge, int checkedEvery) {
        // Limits arrive in milliseconds and are stored in nanoseconds to match System.nanoTime;
        // multiplying by a long keeps the product from overflowing int.
        long timeUnit = 1000000L; // milli to nano
        this.maxIdle = maxIdle * timeUnit;
        this.maxAge = maxAge * timeUnit;
        this.checkedEvery = checkedEvery * timeUnit;
    }

    @Override
    public void decide(Queue<?> queue, ExecutorService executor) {
        // Empty queues report -1 for idle time and age, which never reaches a non-negative limit.
        for (OperationsQueue<?> opQueue : queue.getAllQueues()) {
            // a single pending operation is also flushed once the queue has not been drained for too long
            if ((opQueue.size() == 1 && opQueue.getLastDrain() > maxIdle)
                    || (opQueue.getIdleTime() >= maxIdle)
                    || (opQueue.getAge() >= maxAge)) {
                final OperationsQueue<?> finalOpQueue = opQueue;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        finalOpQueue.flush();
                    }
                });
            }
        }
    }

    @Override
    public long nextCheckIn(long lastCheck) {
        // Returns the rest of the period in milliseconds: with checkedEvery at 100 ms and a decide
        // that took 30 ms, the result is 70; an overrun gives a negative value.
        return (checkedEvery - (System.nanoTime() - lastCheck)) / 1000000;
    }
}
