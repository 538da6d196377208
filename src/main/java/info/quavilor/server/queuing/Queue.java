/*
 * Groups five operation queues, one each for load, insert, update, delete and revalidate. Each
 * queue flushes its batch through the matching bulk method of the shared CRUD object. Callers
 * enqueue operations through the typed getters, and a strategy walks getAllQueues to decide which
 * batches to flush. The queues are independent, so flushing one does not flush the others, and
 * nothing here orders one action relative to another.
 */
package info.quavilor.server.queuing;

import info.quavilor.common.typesystem.Message;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Queue<O extends OObject> {

    private static final Logger LOG = LoggerFactory.getLogger(Queue.class);

    private final CRUD crud;

    public Queue(CRUD crud) {
        this.crud = crud;
    }

    /**
     * Each anonymous subclass only binds doFlush to one CRUD bulk call; draining and timing are
     * inherited from OperationsQueue.
     */
    private final OperationsQueue<Message<Void, OObject>> loads = new OperationsQueue<Message<Void, OObject>>() {
        @Override
        protected void doFlush(Stream<Message<Void, OObject>> currentLoads) {
            crud.loadAll(currentLoads);
        }
    };

    private final OperationsQueue<Message<OObject, OObject>> inserts = new OperationsQueue<Message<OObject, OObject>>() {
        @Override
        protected void doFlush(Stream<Message<OObject, OObject>> currentStores) {
            crud.insertAll(currentStores);
        }
    };

    private final OperationsQueue<Message<OObject, OObject>> updates = new OperationsQueue<Message<OObject, OObject>>() {
        @Override
        protected void doFlush(Stream<Message<OObject, OObject>> currentStores) {
            crud.updateAll(currentStores);
        }
    };

    private final OperationsQueue<Message<Void, Void>> deletes = new OperationsQueue<Message<Void, Void>>() {
        @Override
        protected void doFlush(Stream<Message<Void, Void>> currentDeletes) {
            crud.deleteAll(currentDeletes);
        }
    };

    private final OperationsQueue<Message<Void, VersionedRef>> revalidates = new OperationsQueue<Message<Void, VersionedRef>>() {
        @Override
        protected void doFlush(Stream<Message<Void, VersionedRef>> currentRevalidates) {
            crud.revalidateAll(currentRevalidates);
        }
    };

    public OperationsQueue<Message<Void, OObject>> getLoadQueue() {
        return loads;
    }

    public OperationsQueue<Message<Void, VersionedRef>> getRevalidateQueue() {
        return revalidates;
    }

    public OperationsQueue<Message<OObject, OObject>> getInsertQueue() {
        return inserts;
    }

    public OperationsQueue<Message<OObject, OObject>> getUpdateQueue() {
        return updates;
    }

    public OperationsQueue<Message<Void, Void>> getDeleteQueue() {
        return deletes;
    }

    /**
     * Builds a new fixed-size list on each call, in the order loads, revalidates, deletes,
     * updates, inserts, so a strategy visits the queues in that order.
     */
    public List<OperationsQueue<?>> getAllQueues() {
        return Arrays.asList(loads, revalidates, deletes, updates, inserts);
    }
}
