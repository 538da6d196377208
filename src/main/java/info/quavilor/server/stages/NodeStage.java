/*
 * Runs inserts, updates, deletes and partial updates through server-side handler code before
 * handing them to the next stage. For each request, isNodeIntercepted decides whether a handler
 * call is needed. If one is, the payload goes out through NodeService, and the next stage runs
 * only after the handler's response future completes, using the handler's result where one is
 * returned. Requests from a user flagged as a node skip interception entirely. A partial update is
 * refused outright while update handler code exists for the bucket.
 */
package info.quavilor.server.stages;

import com.google.gson.JsonObject;

import info.quavilor.common.error.ScriptAbortion;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.Module;
import info.quavilor.server.services.NodeService;
import info.quavilor.server.services.node.NodeRequest;
import info.quavilor.server.services.node.NodeResponse;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStage implements Stage {
    private static final Logger LOG = LoggerFactory.getLogger(NodeStage.class);
    private final Stage next;
    private final NodeService nodeService;

    public NodeStage(Module module, Stage nextStage) {
        this.next = nextStage;
        this.nodeService = (NodeService) module.moduleInstance(NodeService.class);
    }

    /**
     * Copies every hidden field's value from update onto object, overwriting what object held.
     * Callers pass the handler's returned object first and the incoming object second, so the
     * incoming hidden values replace whatever the handler sent back for those fields.
     */
    private void mergeHiddenFields(OObject object, OObject update) {
        object.getClassSchema().getAllFields().forEach(field -> {
            if(field.isHidden())
                object.setValue(field, update.getValue(field));
        });
    }

    @Override
    public Stage getNext() {
        return next;
    }

    private boolean isNodeIntercepted(OObject object, CodeType codeType, UserInfo userInfo) {
        return isNodeIntercepted(object.getRef(), object, codeType, userInfo);
    }

    /**
     * Reference-only form used by delete and partial update; passing a null object skips the
     * schema validation-code check.
     */
    private boolean isNodeIntercepted(ObjectRef ref, CodeType codeType, UserInfo userInfo) {
        return isNodeIntercepted(ref, null, codeType, userInfo);
    }

    /**
     * The checks run in order. Node users are never intercepted. Otherwise a schema with
     * validation code, or registered handler code for this operation and bucket, triggers
     * interception. Failing those, the cronjob bucket is still intercepted for every operation
     * except delete, so a cronjob insert goes to NodeService even without registered insert code.
     */
    private boolean isNodeIntercepted(ObjectRef ref, OObject object, CodeType codeType, UserInfo userInfo) {
        if(userInfo.isNode())
            return false;

        if(object != null && object.getClassSchema().getValidationCode() != null)
            return true;

        Bucket bucket = ref.getBucket();
        if(nodeService.hasCode(codeType, bucket)) return true;

        return bucket.equals(Bucket.CRONJOB) &&
                (codeType != CodeType.DELETE);
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res,
                                             ObjectRef objectRef, OObject object, UserInfo userInfo) {
        // The handler request's bucket is taken from the object itself, not from objectRef.
        Bucket bucket = object.getBucket();

        CodeType codeType = CodeType.INSERT;
        if(isNodeIntercepted(object, codeType, userInfo)) {
            NodeRequest<OObject> request =
                    nodeService.newCodeRequest(OObject.class, codeType, bucket, userInfo);
            nodeService.addXFFHeader(req, request);
            request.content(object);

            CompletableFuture<NodeResponse<OObject>> nodeFuture =
                            nodeService.send(request, OObject.class);

            // A 204 status means the handler sent no body, so the incoming object is passed on as
            // is. Any other status uses the handler's entity with hidden fields restored. If the
            // handler future fails, thenCompose skips the next stage and the failure reaches the
            // caller.
            return nodeFuture.thenCompose(response -> {
                        OObject obj = response.getEntity();

                        if(response.getStatus() == 204) {
                            //onInsert did not exists
                            obj = object;
                        } else {
                            mergeHiddenFields(obj, object);
                        }

                        return getNext().insert(req, res, objectRef, obj, userInfo);
                    });
        } else {
            return getNext().insert(req, res, objectRef, object, userInfo);
        }
    }

    @Override
    public CompletableFuture<OObject> update(Request req, Response res,
                                             ObjectRef objectRef, OObject object, UserInfo userInfo) {
        Bucket bucket = object.getBucket();

        CodeType codeType = CodeType.UPDATE;
        if(isNodeIntercepted(object, codeType, userInfo)) {
            NodeRequest<OObject> request =
                    nodeService.newCodeRequest(OObject.class, codeType, bucket, userInfo);
            nodeService.addXFFHeader(req, request);
            request.content(object);

            CompletableFuture<NodeResponse<OObject>> nodeFuture =
                    nodeService.send(request, OObject.class);

            // Same flow as insert: 204 keeps the incoming object, and anything else takes the
            // handler's entity with hidden fields merged back from the incoming one.
            return nodeFuture.thenCompose(response -> {
                OObject obj = response.getEntity();

                if(response.getStatus() == 204) {
                    //onUpdate did not exists
                    obj = object;
                } else {
                    mergeHiddenFields(obj, object);
                }

                return getNext().update(req, res, objectRef, obj, userInfo);
            });
        } else {
            return getNext().update(req, res, objectRef, object, userInfo);
        }
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        Bucket bucket = objectRef.getBucket();

        CodeType codeType = CodeType.DELETE;
        if(isNodeIntercepted(objectRef, codeType, userInfo)) {
            NodeRequest<JsonObject> request =
                    nodeService.newCodeRequest(JsonObject.class, codeType, bucket, userInfo);
            nodeService.addXFFHeader(req, request);

            // Delete carries no object body, so the handler receives a JSON object with the
            // reference path under id and its version as a string.
            JsonObject obj = new JsonObject();
            obj.addProperty("id", objectRef.getAsPath());
            obj.addProperty("version", objectRef.getVersion().getAsString());
            request.content(obj);

            CompletableFuture<NodeResponse<Void>> nodeFuture =
                    nodeService.send(request, Void.class);

            // The handler's response content is ignored; the call only gates the delete, which
            // runs after it completes normally.
            return nodeFuture.thenCompose(response -> getNext().delete(req, res, objectRef, userInfo));
        } else {
            return getNext().delete(req, res, objectRef, userInfo);
        }
    }

    @Override
    public CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef,
                                                    Update updateOperation, UserInfo userInfo) {
        Bucket bucket = objectRef.getBucket();

        // Checked before interception and only for non-node users. A bucket with update handler
        // code rejects partial updates with a future already failed by ScriptAbortion, and the
        // next stage is never called.
        if(!userInfo.isNode() && nodeService.hasCode(CodeType.UPDATE, bucket)) {
            CompletableFuture<OObject> exceptionalFuture = new CompletableFuture<>();
            exceptionalFuture.completeExceptionally(new ScriptAbortion("Cannot execute partial update if " +
                    "onUpdate handler is present"));
            return exceptionalFuture;
        }

        CodeType codeType = CodeType.PARTIAL;
        if(isNodeIntercepted(objectRef, codeType, userInfo)) {
            // Unlike the other operations, this request is typed through an EntityType for Update
            // and is sent together with the original request.
            EntityType<Update> entityType = new EntityType<>(Update.class);
            NodeRequest<Update> request =
                    nodeService.newCodeRequest(entityType, codeType, bucket, userInfo);
            nodeService.addXFFHeader(req, request);
            request.content(updateOperation);

            CompletableFuture<NodeResponse<Update>> nodeFuture =
                    nodeService.send(request, entityType, req);

            return nodeFuture.thenCompose(response -> {
                Update updates = response.getEntity();

                // A 204 keeps the caller's update operation; otherwise the handler's returned
                // Update replaces it entirely.
                if (response.getStatus() == 204) {
                    // no partialUpdate transformer
                    updates = updateOperation;
                }

                return getNext().partialUpdate(req, res, objectRef, updates, userInfo);

            });
        } else {
            return getNext().partialUpdate(req, res, objectRef, updateOperation, userInfo);
        }
    }
}
