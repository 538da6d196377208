/*
 * Transfers a whole file bucket as one archive. GET streams every file the caller can list and
 * download into an archive of the requested type. POST unpacks an uploaded archive and writes each
 * entry as a file keyed by the entry's name. The Info helper splits the "archive" argument into
 * bucket, archive type and bucket ACL, and both handlers check that ACL before any data moves.
 * POST counts the entries that produced an upload and reports that count with the archive settings
 * as JSON.
 */
package info.quavilor.server.resource.file;

import com.google.gson.JsonObject;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.ArchiveFileStreamUpload;
import info.quavilor.files.ArchiveType;
import info.quavilor.files.AsyncArchiveFileStreamDownload;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBucketArchive extends FileResource {
    private static final Logger LOG = LoggerFactory.getLogger(FileBucketArchive.class);

    private final FileCRUD fileCRUD;
    private final BucketAclService aclService;
    private final CachingService cachingService;

    @Inject
    public FileBucketArchive(TokenService tokenService, FileCRUD fileCRUD, BucketAclService aclService, FileService fileService, ConverterService converterService, CachingService cachingService) {
        super(tokenService, converterService, fileService, fileCRUD, cachingService);
        this.fileCRUD = fileCRUD;
        this.aclService = aclService;
        this.cachingService = cachingService;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {
        // Info is resolved before the permission check, so an invalid extension or an unknown
        // bucket fails first.
        Info info = new Info(request, response).invoke();
        UserInfo userInfo = info.getUser();
        Bucket bucket = info.getBucket();
        ArchiveType type = info.getType();
        if (!info.getAcl().getLoadPermission().hasPermission(userInfo)) {
            throw new PermissionDenied("Bucket level read permissions are required on " + bucket.getPath() + ".");
        }

        // Files are listed with the caller's rights and then downloaded one by one. A file that
        // fails with one of the caught errors is dropped from the archive instead of failing the
        // request. Because Java streams are lazy, each download runs only as the stream is
        // consumed.
        final Stream<QuavilorFile> files = fileCRUD.listFiles(bucket, userInfo).stream() //
            .map(f -> {
                try {
                    return fileCRUD.download(f, userInfo);
                } catch (IOException | ObjectNotFound | BucketNotFound | ObjectOutOfDate e) {
                    return null;
                }
            }).filter(Objects::nonNull);
        response.setContentType(type.getMimeType());
        response.setStatus(200);

        int downloadBufferSize = fileCRUD.getDownloadBufferSize();
        // The created object is not kept; the response, the lazy file stream, the archive type and
        // the buffer pool are all handed to it here.
        new AsyncArchiveFileStreamDownload(request, response, downloadBufferSize, files, type, getFileService().getByteBufferPool());
    }

    public void doPost(Request request, Response response) throws RestException, IOException {
        try {
            Info info = new Info(request, response).invoke();
            UserInfo userInfo = info.getUser();
            Bucket bucket = info.getBucket();
            ArchiveType type = info.getType();
            // Writing an archive needs the bucket's update permission, not insert permission, even
            // for entries that create new files.
            if (!info.getAcl().getUpdatePermission().hasPermission(userInfo)) {
                throw new PermissionDenied("Bucket level update permissions are required on " + bucket.getPath() + ".");
            }

            int writtenFiles = 0;
            int uploadBufferSize = fileCRUD.getUploadBufferSize();
            ArchiveFileStreamUpload fileUpload = new ArchiveFileStreamUpload(request, uploadBufferSize, type);
            ReadableByteChannel archiveChannel = fileUpload.getChannel();
            // One channel serves every entry: the inner loop reads it until read returns -1 before
            // the iterator yields the next entry.
            for (ArchiveEntry entry : fileUpload) {
                // The entry name is used unchanged as the object key, so a path such as "a/b.txt"
                // inside the archive becomes the key "a/b.txt".
                String key = entry.getName();
                long contentLength = entry.getSize();
                FileRef ref = new FileRef(bucket, new ObjectId(key));
                QuavilorFileMetadata currentMetadata = null;
                try {
                    // The existing metadata is loaded only to compare versions after the write; a
                    // missing object leaves it null, and the entry counts as new.
                    currentMetadata = fileCRUD.loadMetadata(ref, userInfo);
                } catch (ObjectNotFound objectNotFound) {
                    // do nothing
                }
                QuavilorFileMetadata metadata = null;
                int bufferSize = fileCRUD.getUploadBufferSize();
                // The buffer is capped at the entry size when it is known. A size of -1 or 0 keeps the
                // full buffer. For example, a 65536-byte buffer and a 1000-byte entry give a
                // 1000-byte buffer. The minimum never exceeds an int, so toIntExact cannot throw.
                if (contentLength > 0) {
                    bufferSize = Math.toIntExact(Math.min(bufferSize, contentLength));
                }
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                AbortableWritableByteChannel upload = null;
                try {
                while (archiveChannel.read(buffer) > -1) {
                    // flip makes the bytes just read available for detection and writing; clear
                    // after the write resets the buffer for the next read.
                    buffer.flip();
                    // The upload is opened on the first chunk, so the content type can be detected
                    // from real bytes. An entry that yields no bytes opens no upload and is not
                    // counted.
                    if (upload == null) {
                        MediaType mimeType = getFileService().detectContentType(null, key, true, buffer);
                        ObjectAcl acl = ObjectAcl.createDefault();
                        // Each written file gets a default object ACL and the size the archive
                        // declared for the entry, not a count of the bytes actually read.
                        metadata = new QuavilorFileMetadata(ref, contentLength, mimeType, acl);
                        upload = fileCRUD.upload(metadata, false, userInfo);
                    }
                    upload.write(buffer);
                    buffer.clear();
                }
                } catch (Exception entryError) {
                    // A failure inside an entry aborts its partial upload. An error from abort is
                    // attached as suppressed, so the original cause reaches handleUploadError.
                    if (upload != null) {
                        try {
                            upload.abort();
                        } catch (IOException abortError) {
                            entryError.addSuppressed(abortError);
                        }
                    }
                    throw entryError;
                }
                if (null != upload) {
                    //only if an upload happened
                    upload.close();
                    ++writtenFiles;
                    // New files are not reported here. An existing file is reported only when its
                    // version after the write differs from the one loaded before it.
                    if (currentMetadata != null && !currentMetadata.getVersion().eq(metadata.getVersion())) {
                        // already existed -> wrote new version
                        cachingService.reportWrite(ref);
                    }
                }
            }
            JsonObject responseEntity = new JsonObject();
            responseEntity.addProperty("bucket", bucket.getPath());
            responseEntity.addProperty("archiving", type.getArchiving().toString());
            // When the type has no compression, the property is added with a null value, which
            // Gson stores as JSON null.
            responseEntity.addProperty("compression", type.getCompression().map(c -> c.toString()).orElse(null));
            responseEntity.addProperty("writtenFiles", writtenFiles);

            response.setStatus(200);
            response.sendEntity(responseEntity);
        } catch (Exception exception){
            // Every failure in POST, including permission and argument errors, is handled by
            // handleUploadError.
            handleUploadError(request, response, exception);
        }
    }

    /**
     * Holds the parsed archive argument for one request. Its getters return null until invoke has
     * run, which both handlers call right after construction.
     */
    private class Info {
        private Request request;
        private Response response;
        private UserInfo userInfo;
        private ArchiveType type;
        private Bucket bucket;
        private BaseBucketAcl acl;

        private Info(Request request, Response response) {
            this.request = request;
            this.response = response;
        }

        public UserInfo getUser() {
            return userInfo;
        }

        public ArchiveType getType() {
            return type;
        }

        public Bucket getBucket() {
            return bucket;
        }

        public BaseBucketAcl getAcl() {
            return acl;
        }

        Info invoke() throws BadRequest, BadCredentials, BucketNotFound, Unauthorized {
            this.userInfo = getUserInfo(request, response);
            String archive = request.getArgument("archive");
            // The split is at the first dot: for "photos.tar.gz" the bucket is "photos" and
            // ".tar.gz" is passed to ArchiveType.fromExtension. A name with no dot, such as
            // "photos", gives BadRequest.
            int index = archive.indexOf('.');
            if (index < 0) {
                throw new BadRequest("Invalid archive extension: " + archive);
            }
            String ext = archive.substring(index);
            this.type = ArchiveType.fromExtension(ext) //
                .orElseThrow(() -> new BadRequest("Invalid archive extension: " + ext));
            // The bucket is built directly as a file bucket from the name part, with no getAsFile
            // conversion.
            this.bucket = new Bucket(archive.substring(0, index), Bucket.BucketType.file);
            // getBucketAcl can throw BucketNotFound, which invoke declares, so an unknown bucket
            // stops both handlers here.
            this.acl = aclService.getBucketAcl(bucket);
            return this;
        }
    }
}
