/*
 * Contract for deciding which operation queues to flush and when to check again.
 */
package info.quavilor.server.queuing;

import java.util.concurrent.ExecutorService;

public interface DecisionStrategy {

    void decide(Queue<?> queue, ExecutorService executor);

    long nextCheckIn(long lastCheck);
}
