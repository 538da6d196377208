/*
 * Applies a single field-level UpdateOperation from the request body to one object addressed by
 * bucket and oid, for the authenticated user. The operation is wrapped in a one-element Update so
 * it reaches the same Stage.partialUpdate used for full partial updates. The result is then sent
 * with status 200.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbBucketOidField extends AclResource {

    private final Stage stage;

    @Inject
    public DbBucketOidField(TokenService tokenService, Stage stage) {
        super(tokenService);
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    @Override
    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        // Unlike DbBucketOid, the ref is built directly from the path arguments without going
        // through an OID resolver, and the match version travels inside it.
        ObjectRef objectRef = ObjectRef.of((Bucket) request.getArgument("bucket"), (ObjectId) request.getArgument("oid"), getMatchVersion(request));
        UpdateOperation updateOperation = request.readEntity();

        // A one-element array gives the single operation the Update shape that partialUpdate
        // expects.
        return getStage().partialUpdate(request, response, objectRef, new Update(new UpdateOperation[]{updateOperation}), userInfo)
                .thenAccept(v -> {
                    response.setStatus(200);
                    response.sendEntity(v);
                });
    }

}
