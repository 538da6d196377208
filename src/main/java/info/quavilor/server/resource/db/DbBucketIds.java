/*
 * Admin-only listing of a bucket's contents. It reads the bucket, start and count arguments and
 * sends whatever CRUD.list returns for them.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.CRUD;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

public class DbBucketIds extends AclResource {

    private final CRUD crud;

    @Inject
    public DbBucketIds(TokenService tokenService, CRUD crud) {
        super(tokenService);
        this.crud = crud;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        if (!userInfo.isAdmin()) {
            throw new PermissionDenied("You do not have the permission to list the bucket contents.");
        }
        Bucket bucket = request.getArgument("bucket");
        // Both values are unboxed to int, so each argument must be present. For example, start 100
        // and count 50 are passed straight to CRUD.list with no range check here.
        int start = request.getArgument("start");
        int count = request.getArgument("count");

        response.sendEntity(crud.list(bucket, start, count));
    }

}
