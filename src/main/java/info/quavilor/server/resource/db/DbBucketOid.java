/*
 * Applies a partial update, read from the request body as an Update, to one object addressed by
 * bucket and oid. The reference, including the match version, is first passed through the OID
 * resolver. The Stage's result is sent with status 200 once the update future completes.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.ObjectOperationResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbBucketOid extends ObjectOperationResource {

    @Inject
    public DbBucketOid(TokenService tokenService, Stage stage, OidResolverProvider oidResolverProvider) {
        super(tokenService, stage, oidResolverProvider);
    }

    @Override
    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        // The match version is carried inside the ref, so any version comparison is left to
        // partialUpdate; the user is looked up before the ref is resolved.
        ObjectRef objectRef = oidResolverProvider.provide().resolve(ObjectRef.of(
                (Bucket) request.getArgument("bucket"),
                (ObjectId) request.getArgument("oid"),
                getMatchVersion(request)
        ));

        return getStage().partialUpdate(request, response, objectRef, (Update) request.readEntity(), userInfo)
                .thenAccept(v -> {
                    response.setStatus(200);
                    response.sendEntity(v);
                });
    }
}
