/*
 * Accepts load, revalidate, insert, update and delete operations into per-kind queues of a Queue
 * built over the CRUD store. A single daemon thread runs a QueueWorker that drains those queues
 * under a SimpleStrategy. doStart creates and starts the thread, and doStop interrupts it and
 * waits for it to end. configure only switches the service on or off from the queueing config.
 * Each enqueue method just wraps the message in an Operation and adds it to the matching queue.
 */
package info.quavilor.server.services;

import info.quavilor.common.typesystem.Message;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.queuing.DecisionStrategy;
import info.quavilor.server.queuing.Operation;
import info.quavilor.server.queuing.Queue;
import info.quavilor.server.queuing.QueueWorker;
import info.quavilor.server.queuing.SimpleStrategy;

/**
 * Service for enqueuing operations that are processed by a background worker thread.
 */
public class QueuingService extends Service {
  private final Queue<OObject> queue;
  private final DecisionStrategy strategy = new SimpleStrategy(5, 500, 2);
  private final CRUD crud;
  /**
   * Volatile so that the thread reference written in the unsynchronized doStart is visible to
   * doStop on another thread.
   */
  private volatile Thread workerThread;

  @Inject
  public QueuingService(StateService stateService, CRUD crud) {
    this.crud = crud;
    queue = new Queue<>(crud);
  }

  @Override
  public void doStart() throws Exception {
    Runnable worker = new QueueWorker<>(queue, strategy);
    workerThread = new Thread(worker);
    // A daemon thread does not keep the JVM running at shutdown.
    workerThread.setDaemon(true);
    workerThread.start();
  }

  @Override
  public synchronized void configure(QuavilorConfiguration configuration) throws Exception {
    QuavilorConfiguration.QueuingConfig config = configuration.queueing();
    setEnabled(config.enabled());
  }

  @Override
  public synchronized void doStop() throws Exception {
    workerThread.interrupt();
    // Blocks until the worker returns after the interrupt. How quickly that happens depends on
    // QueueWorker reacting to the interrupt.
    workerThread.join();
    // Cleared so that a later doStart begins with a fresh thread.
    workerThread = null;
  }

  public void enqueueLoad(Message<Void, OObject> message) {
    queue.getLoadQueue().add(new Operation<>(message));
  }

  public void enqueueRevalidate(Message<Void, VersionedRef> message) {
    queue.getRevalidateQueue().add(new Operation<>(message));
  }

  public void enqueueInsert(Message<OObject, OObject> message) {
    queue.getInsertQueue().add(new Operation<>(message));
  }

  public void enqueueUpdate(Message<OObject, OObject> message) {
    queue.getUpdateQueue().add(new Operation<>(message));
  }

  public void enqueueDelete(Message<Void, Void> message) {
    queue.getDeleteQueue().add(new Operation<>(message));
  }
}
