/*
 * Lists the file references stored under one folder of a file bucket. doGet reads the bucket,
 * folder path, start offset, count and deep flag from the request arguments. It normalises the
 * path and offset, then checks that the caller holds query permission on the bucket's ACL. It
 * passes everything to FileCRUD.listFiles and sends back the resulting list.
 */
package info.quavilor.server.resource.file;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.FileRef;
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

public class FileBucketIds extends AclResource {

    private FileCRUD fileCRUD;
    private BucketAclService aclService;

    @Inject
    public FileBucketIds(TokenService tokenService, FileCRUD fileCRUD, BucketAclService aclService) {
        super(tokenService);
        this.fileCRUD = fileCRUD;
        this.aclService = aclService;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();

        // The path is forced to start and end with a slash. For example, "docs" becomes "/docs/",
        // an empty path becomes "/", and a null path stays null because both helpers skip null.
        String path = addTrailingAndLeadingSlash((String) request.getArgument("path"));
        // A missing or empty start argument becomes null, meaning no offset. Otherwise it only
        // gains a leading slash, so "a.txt" becomes "/a.txt".
        String offset = addLeadingSlash(emptyStringToNull((String) request.getArgument("start")));
        int count = request.getArgument("count");
        boolean deep = request.getArgument("deep");
        UserInfo userInfo = getUserInfo(request, response);

        // The permission check runs before listFiles, so a caller without query permission gets
        // PermissionDenied and nothing is listed.
        BaseBucketAcl acl = aclService.getBucketAcl(bucket);
        if (!acl.hasQueryPermission(userInfo)) {
            throw new PermissionDenied("Bucket level query permissions are required on: " + bucket.getPath() + ".");
        }
        response.setStatus(200);
        List<FileRef> fileIds = fileCRUD.listFiles(bucket, path, offset, count, deep, userInfo);
        response.sendEntity(fileIds);
    }

    private static String emptyStringToNull(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return path;
    }

    private static String addLeadingSlash(String path) {
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    private static String addTrailingSlash(String path) {
        if (path != null && !path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * The leading slash is added first, so an empty path becomes "/" and the trailing check then
     * leaves it as is, rather than producing "//".
     */
    private static String addTrailingAndLeadingSlash(String path) {
        return addTrailingSlash(addLeadingSlash(path));
    }
}
