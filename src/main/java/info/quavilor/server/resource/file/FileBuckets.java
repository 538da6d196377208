/*
 * Lists every bucket for administrators only. doGet checks the caller against Permission.NODE and,
 * only when that check passes, sends the buckets from BucketAclService.listBuckets with status
 * 200.
 */
package info.quavilor.server.resource.file;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.List;

public class FileBuckets extends AclResource {

    private FileCRUD fileCRUD;
    private BucketAclService aclService;

    @Inject
    public FileBuckets(TokenService tokenService, FileCRUD fileCRUD, BucketAclService aclService) {
        super(tokenService);
        this.fileCRUD = fileCRUD;
        this.aclService = aclService;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);

        // NODE permission acts as the admin gate here. Any other caller gets PermissionDenied
        // before any bucket is read.
        if (!Permission.NODE.hasPermission(userInfo)) {
            throw new PermissionDenied("Only the admin is allowed to list the buckets.");
        }
        response.setStatus(200);

        List<Bucket> buckets = aclService.listBuckets();
        response.sendEntity(buckets);
    }
}
