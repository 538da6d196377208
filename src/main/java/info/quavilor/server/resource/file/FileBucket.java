/*
 * Serves bucket-level operations on file buckets, and every handler first converts the "bucket"
 * argument with getAsFile. GET returns the bucket ACL to users with load permission. PUT replaces
 * the ACL for callers holding node permission, DELETE removes the ACL and then the bucket's files,
 * and POST uploads a new file under a generated key. The write handlers report to CachingService
 * only after the store calls return, so a failed write leaves caches unnotified.
 */
package info.quavilor.server.resource.file;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBucket extends FileResource {
    private static Logger LOG = LoggerFactory.getLogger(FileBucket.class);

    private FileCRUD fileCRUD;
    private BucketAclService aclService;
    private KeyGenerator keyGen;
    private CachingService cachingService;

    @Inject
    public FileBucket(TokenService tokenService, FileCRUD fileCRUD, FileService fileService, BucketAclService aclService, KeyGenerator keyGenerator, CachingService cachingService, ConverterService converterService) {
        super(tokenService, converterService, fileService, fileCRUD, cachingService);
        this.fileCRUD = fileCRUD;
        this.aclService = aclService;
        this.keyGen = keyGenerator;
        this.cachingService = cachingService;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        // GET does not catch BucketNotFound as PUT does, so a bucket without an ACL ends the
        // request with that error.
        BaseBucketAcl acl = aclService.getBucketAcl(bucket);
        if (!acl.getLoadPermission().hasPermission(userInfo)) {
            throw new PermissionDenied("Bucket level read permissions are required on " + bucket.getPath() + ".");
        }

        response.setStatus(200);
        response.sendEntity(acl);
    }

    //Set permissions
    public void doPut(Request request, Response response) throws RestException, IOException {
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        UserInfo userInfo = getUserInfo(request, response);
        // The fixed NODE permission is checked here rather than the bucket's own ACL, so a
        // bucket's permissions do not decide who may change them.
        if (!Permission.NODE.hasPermission(userInfo)) {
            throw new PermissionDenied("At least node permissions are required to change Bucket Acl.");
        }
        BaseBucketAcl acl = request.readEntity();
        BaseBucketAcl currentAcl = null;
        // A missing bucket is not an error: currentAcl stays null and every permission is checked
        // against PUBLIC, so PUT also sets an ACL where none was found.
        try{
            currentAcl = aclService.getBucketAcl(bucket);
        } catch (BucketNotFound n){}
        // Each of the five permissions goes through checkPermission separately, pairing the stored
        // value with the requested one; the parsed request ACL serves only as the source of these
        // values.
        acl = new BaseBucketAcl(
                checkPermission(currentAcl == null ? Permission.PUBLIC : currentAcl.getLoadPermission(), acl.getLoadPermission()),
                checkPermission(currentAcl == null ? Permission.PUBLIC : currentAcl.getUpdatePermission(), acl.getUpdatePermission()),
                checkPermission(currentAcl == null ? Permission.PUBLIC : currentAcl.getInsertPermission(), acl.getInsertPermission()),
                checkPermission(currentAcl == null ? Permission.PUBLIC : currentAcl.getDeletePermission(), acl.getDeletePermission()),
                checkPermission(currentAcl == null ? Permission.PUBLIC : currentAcl.getQueryPermission(), acl.getQueryPermission())
        );
        // Reached only if all five checks passed, so one rejected permission leaves the stored ACL
        // untouched.
        aclService.setBucketAcl(bucket, acl);

        response.setStatus(204);
        cachingService.reportFileBucketUpdate(bucket);
    }

    /**
     * Resolves one permission. A stored deny-all permission is kept whatever was requested;
     * otherwise a deny-all request is rejected. For example, stored PUBLIC with requested deny-all
     * gives BadRequest, and stored deny-all with requested PUBLIC keeps deny-all.
     */
    private Permission checkPermission(Permission currentPermission, Permission newPermission) throws BadRequest {
        if (currentPermission.isDenyAll()) {
            return currentPermission;
        }
        if (newPermission.isDenyAll()) {
            throw new BadRequest("The bucket permissions can't be denied for all users.");
        }
        return newPermission;
    }

    //Delete a bucket
    public void doDelete(Request request, Response response) throws RestException, IOException {
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        UserInfo userInfo = getUserInfo(request,response);
        if (!Permission.NODE.hasPermission(userInfo)) {
            throw new PermissionDenied("Admin permissions are required to delete Buckets.");
        }
        // The 204 and the cache report follow only if both the ACL removal and the bucket deletion
        // return normally.
        aclService.deleteBucketAcl(bucket);
        fileCRUD.deleteBucket(bucket);

        response.setStatus(204);
        cachingService.reportFileBucketUpdate(bucket);
    }

    public void doPost(Request request, Response response) throws RestException, IOException  {

        try {

            // Resolving the user sits inside the try, so authentication and permission errors also
            // go through handleUploadError rather than propagating directly.
            UserInfo userInfo = getUserInfo(request, response);
            Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
            if(!aclService.getBucketAcl(bucket).hasInsertPermission(userInfo)){
                throw new PermissionDenied("Bucket level insert permissions are required on " + bucket.getPath() + ".");
            }

        //create key for bucket and insert into bucket
            QuavilorFileMetadata file = new QuavilorFileMetadata(bucket,
                    new ObjectId(keyGen.generateKey(bucket)),
                    Version.NONE,
                    -1L,
                    null);


            // Status, entity and the cache report are deferred into the callback given to
            // uploadAsync instead of following the call directly.
            uploadAsync(request, response, userInfo, bucket, file, true, () -> {
                response.setStatus(201);
                response.sendEntity(file);
                cachingService.reportInsert(file.getRef());
            });
        } catch (Exception e) {
            handleUploadError(request, response, e);
        }
    }

}
