/*
 * Routes single-object operations through a queuing service when it is enabled, and otherwise
 * passes them straight to the next stage. For load, revalidate, insert, update and delete, it
 * builds a Message holding the user, the object reference and, for writes, the object. It enqueues
 * the message with the matching enqueue method and returns the message's own future, so the result
 * arrives only when that future is completed. Every other operation falls through to the Stage
 * defaults and reaches the next stage directly.
 */
package info.quavilor.server.stages;

import info.quavilor.common.typesystem.Message;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.util.Module;
import info.quavilor.server.services.QueuingService;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueuingStage implements Stage {

    private static final Logger LOG = LoggerFactory.getLogger(QueuingStage.class);
    /**
     * Next stage; the constructor accepts only an OperationStage here.
     */
    private final Stage stage;
    private final QueuingService queuingService;


    public QueuingStage(Module module, OperationStage nextStage) {
        queuingService = module.moduleInstance(QueuingService.class);
        stage = nextStage;
    }


    public QueuingService getQueuingService() {
        return queuingService;
    }

    @Override
    public Stage getNext() {
        return stage;
    }


    @Override
    public CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // The enabled flag is read on every call, so switching the service affects later requests
        // only. The request and response are not passed into the message; only the user and the
        // reference travel through the queue.
        if (getQueuingService().isEnabled() ) {
            Message<Void, OObject> message = new Message<>(userInfo, objectRef);
            getQueuingService().enqueueLoad(message);
            return message.getCompletableFuture();
        } else {
            return getNext().load(req, res, objectRef, userInfo);
        }
    }

    @Override
    public CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        if (getQueuingService().isEnabled() ) {
            Message<Void, VersionedRef> message = new Message<>(userInfo, objectRef);
            getQueuingService().enqueueRevalidate(message);
            return message.getCompletableFuture();
        } else {
            return getNext().revalidate(req, res,objectRef, userInfo);
        }
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        if (getQueuingService().isEnabled() ) {
            // Writes add the object to the message; reads and delete carry only the user and the
            // reference.
            Message<OObject, OObject> message = new Message<>(userInfo, objectRef, object);
            getQueuingService().enqueueInsert(message);
            return message.getCompletableFuture();
        } else {
            return getNext().insert(req, res, objectRef, object, userInfo);
        }
    }

    @Override
    public CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        if (getQueuingService().isEnabled() ) {
            Message<OObject, OObject> message = new Message<>(userInfo, objectRef, object);
            getQueuingService().enqueueUpdate(message);
            return message.getCompletableFuture();
        } else {
            return getNext().update(req, res, objectRef, object, userInfo);
        }
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        if (getQueuingService().isEnabled() ) {
            // Delete completes with Void, so the message's future carries no value.
            Message<Void, Void> message = new Message<>(userInfo, objectRef);
            getQueuingService().enqueueDelete(message);
            return message.getCompletableFuture();
        } else {
            return getNext().delete(req, res, objectRef, userInfo);
        }
    }

}
