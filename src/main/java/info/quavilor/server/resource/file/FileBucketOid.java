/*
 * Handles single files and folders in a file bucket: download on GET, upload on PUT, metadata
 * update on POST and deletion on DELETE. Each method takes the bucket from the "bucket" argument
 * and the object id from "oid", then checks the matching bucket-level ACL permission. It then
 * works through FileCRUD and the inherited FileResource helpers, and reports reads and writes to
 * the CachingService. A GET that carries the Hosting-Request header is served like static website
 * hosting: folder paths get "index.html" appended, a missing page answers with the bucket's
 * 404.html, and an anonymous caller without load permission gets a Basic authentication challenge.
 */
package info.quavilor.server.resource.file;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.format.JsonFormat;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FileBucketOid extends FileResource {

    /**
     * Only the presence of this header counts; its value is never read.
     */
    public final static String HTTP_HOSTING_REQUEST = "Hosting-Request";
    private BucketAclService aclService;

    @Inject
    public FileBucketOid(TokenService tokenService, FileService fileService, FileCRUD fileCRUD, BucketAclService aclService, CachingService cachingService, ConverterService converterService) {
        super(tokenService, converterService, fileService, fileCRUD, cachingService);
        this.aclService = aclService;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        String filePath = request.getArgument("oid");
        boolean isHostingRequest = request.getHeader(HTTP_HOSTING_REQUEST) != null;

        // An empty path or one ending in a slash names a folder. In hosting mode "blog/" becomes
        // "blog/index.html" and "" becomes "index.html".
        boolean isIndexRequest = filePath.isEmpty() || filePath.endsWith("/");
        if (isHostingRequest && isIndexRequest) {
            filePath += "index.html";
        }

        ObjectId id = new ObjectId(filePath);
        // This ref is built from the path after any index.html suffix was added, and serves as the
        // CDN cache key if a 404 page is sent.
        Ref originalRef = new FileRef(bucket, id);

        Permission bucketPermission = aclService.getBucketAcl(bucket).getLoadPermission();
        if (!bucketPermission.hasPermission(userInfo)) {
            // Only an anonymous hosting request gets a 401 with a WWW-Authenticate challenge so a
            // browser can prompt for credentials. Signed-in users and non-hosting requests get
            // PermissionDenied.
            if (isHostingRequest && userInfo.isAnonymous()) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"www\", charset=\"UTF-8\"");
                throw new Unauthorized("You must be authorized to access this realm.");
            }
            throw new PermissionDenied("Bucket level load permissions are required on " + bucket.getPath() + ".");
        }

        QuavilorFileMetadata fileMetadata = getFile(request, userInfo, bucket, id);
        // A null result means there is no file to send. Non-hosting requests fail with
        // ObjectNotFound, while hosting requests fall back to a 404 page or a folder redirect.
        if (fileMetadata == null) {
            if (!isHostingRequest)
                throw new ObjectNotFound(new FileRef(bucket, id));

            // A missing index page goes straight to 404. A path without a trailing slash such as
            // "blog" may be a folder, so the redirect check looks for "blog/index.html" first.
            if (isIndexRequest)
                send404(originalRef, request, response, bucket, userInfo);
            else
                sendFolderRedirect(request, response, bucket, userInfo, filePath);
        } else {
            // The TTL is computed once so the caching headers and the read report use the same
            // value.
            long ttl = getCachingService().calculateTTL(fileMetadata.getAsPath(), fileMetadata);
            setCachingHeader(response, request, ttl, fileMetadata, userInfo, bucketPermission);

            sendFile(fileMetadata, request, response);
            getCachingService().reportRead(fileMetadata.getAsPath(), ttl);
        }
    }

    private void send404(Ref ref, Request request, Response response, Bucket bucket, UserInfo userInfo) throws ObjectNotFound, BucketNotFound, ObjectOutOfDate, IOException {
        // The 404 page is always looked up as "404.html" at the bucket root, whatever folder was
        // requested.
        FileRef notFoundRef = new FileRef(bucket, new ObjectId("404.html"));
        QuavilorFile notFoundPage = getFileCRUD().download(notFoundRef, userInfo);
        downloadAsync(request, response, notFoundPage);
        getCachingService().cacheInCDN(ref, response, 60);
        response.setStatus(404);
    }

    private void sendFolderRedirect(Request request, Response response, Bucket bucket, UserInfo userInfo, String filePath) throws ObjectNotFound, IOException, BucketNotFound, ObjectOutOfDate {
        FileRef fileRef = new FileRef(bucket, new ObjectId(filePath));
        try {
            // The loaded metadata is discarded; the call only tests that the folder's index page
            // exists. An ObjectNotFound from it falls through to the 404 page.
            getFileCRUD().loadMetadata(new FileRef(bucket, new ObjectId(filePath + "/index.html")), userInfo);
            getCachingService().dependsOnIndexHTML(response, request);
            getCachingService().cacheInCDN(fileRef, response, getCachingService().getMaxTtl());
            // A 303 to "/blog/" makes the follow-up GET an index request, which then appends
            // index.html.
            response.sendRedirect(303, "/" + filePath + "/");
        } catch (ObjectNotFound ignored) {
            send404(fileRef, request, response, bucket, userInfo);
        }
    }

    @Override
    public void doPut(Request request, Response response) throws RestException, IOException {
        try {
            UserInfo userInfo = getUserInfo(request, response);
            Version version = getMatchVersion(request);
            LocalDateTime modifiedDate = getIfUnmodified(request);
            ObjectId id = new ObjectId((String) request.getArgument("oid"));
            Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();

            boolean asNewFile;
            BaseBucketAcl acl = aclService.getBucketAcl(bucket);
            // If an If-Match version or If-Unmodified-Since date is given, the PUT is a
            // conditional update and needs only update permission. Otherwise insert permission is
            // required. A none-match version of "any" makes the upload create-only, so update
            // permission is skipped; without it the PUT may overwrite an existing file, so update
            // permission is needed too.
            if (!(version.isNone() && modifiedDate == null)) {
                asNewFile = false;
                if (!acl.hasUpdatePermission(userInfo)) {
                    throw new PermissionDenied("Bucket level update permissions are required on " + bucket.getPath() + ".");
                }
            } else {
                asNewFile = getNoneMatchVersion(request).stream().anyMatch(Version::isAny);
                if (!acl.hasInsertPermission(userInfo)) {
                    throw new PermissionDenied("Bucket level insert permissions are required on " + bucket.getPath() + ".");
                }
                if (!asNewFile && !acl.hasUpdatePermission(userInfo)) {
                    throw new PermissionDenied("Bucket level update permissions are required on " + bucket.getPath() + ".");
                }
            }

            Map<String, String> customHeaders = parseCustomHeaders(request);
            // The match version and unmodified date travel in the metadata so the upload can apply
            // them as preconditions.
            QuavilorFileMetadata fileMetadata = new QuavilorFileMetadata(bucket, id, version, modifiedDate, null, -1, null, null, customHeaders);
            // The callback runs after the upload and reports an insert or a write to the cache,
            // depending on asNewFile.
            uploadAsync(request, response, userInfo, bucket, fileMetadata, asNewFile, () -> {
                response.setStatus(200);
                response.sendEntity(fileMetadata);

                if (asNewFile) {
                    getCachingService().reportFileInsert(fileMetadata);
                } else {
                    getCachingService().reportWrite(fileMetadata);
                }
            });

        } catch (Exception e) {
            // Every exception here, including the PermissionDenied checks above, goes to
            // handleUploadError instead of propagating out of doPut.
            handleUploadError(request, response, e);
        }
    }

    private Map<String, String> parseCustomHeaders(Request request) {
        String customHeaderString = request.getHeader(QuavilorHttpHeader.CUSTOM_HEADERS.toString());
        if (customHeaderString != null && !customHeaderString.isEmpty()) {
            // A missing or empty header yields an empty map, so no custom headers are stored.
            Map<String, String> customHeader = JsonFormat.GSON.fromJson(customHeaderString, Map.class);
            return filterCustomHeader(customHeader);
        }
        return new HashMap<>();
    }

    private Map<String, String> filterCustomHeader(Map<String, String> metadata) {
        // Drops entries whose names are Quavilor headers. Collectors.toMap throws on a null value,
        // so a JSON null value fails the request.
        return metadata.entrySet().stream()
                .filter((entry) -> !QuavilorHttpHeader.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        // A metadata update needs only update permission, not insert permission.
        if (!aclService.getBucketAcl(bucket).hasUpdatePermission(userInfo)) {
            throw new PermissionDenied("Bucket level update permissions are required on " + bucket.getPath() + ".");
        }

        Version version = getMatchVersion(request);
        ObjectId id = new ObjectId((String) request.getArgument("oid"));
        // This ref carries the request's preconditions and is used only for the cache write report
        // after the update.
        FileRef ref = new FileRef(bucket, id, version, getIfUnmodified(request));

        QuavilorFileMetadata fileMetadata = request.readEntity();
        Map<String, String> filtered = filterCustomHeader(fileMetadata.getCustomMetadata());
        // Filters the custom metadata in place so the updated entity carries no Quavilor headers.
        fileMetadata.getCustomMetadata().clear();
        fileMetadata.getCustomMetadata().putAll(filtered);
        // The submitted ACL must still grant the caller write access, so a caller cannot lock
        // themselves out of the file.
        if (!fileMetadata.getAcl().hasWritePermission(userInfo)) {
            throw new BadRequest("Restricting own write access is prohibited.");
        }

        QuavilorFileMetadata updatedMetadata = getFileCRUD().updateFileMetadata(fileMetadata, userInfo);
        response.sendEntity(updatedMetadata);
        getCachingService().reportWrite(ref);
    }

    @Override
    public void doDelete(Request request, Response response) throws RestException, IOException {
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsFile();
        UserInfo userInfo = getUserInfo(request, response);
        if (!aclService.getBucketAcl(bucket).getDeletePermission().hasPermission(userInfo)) {
            throw new PermissionDenied("Bucket level delete permissions are required on " + bucket.getPath() + ".");
        }

        String oId = request.getArgument("oid");
        // An empty oid or one ending in a slash is treated as a folder prefix. Every ref that
        // deleteFiles returns is reported to the cache and echoed back to the caller.
        if (oId.isEmpty() || oId.endsWith("/")) {
            List<FileRef> refs = getFileCRUD().deleteFiles(bucket, oId, userInfo);
            getCachingService().reportWrites(refs);
            response.sendEntity(refs);
        } else {
            LocalDateTime ifUnmodified = getIfUnmodified(request);
            // A single-file delete honours the If-Match version and If-Unmodified-Since date, and
            // answers 204 with no body.
            FileRef ref = new FileRef(bucket, new ObjectId((String) request.getArgument("oid")), getMatchVersion(request), ifUnmodified);
            getFileCRUD().delete(ref, userInfo);
            response.setStatus(204);
            getCachingService().reportWrite(ref);
        }
    }

}
