/*
 * Serves as the shared base for file endpoints, turning HTTP requests into FileCRUD calls and file
 * metadata into response headers. Uploads run through a servlet ReadListener that fills one buffer
 * and opens the storage channel lazily on the first flush, so the MIME type can be detected from
 * the first bytes. Reads first resolve conditional request values into a FileRef and either
 * download or revalidate. sendFile then picks a redirect, a full body or a 304 reply, and
 * setCachingHeader applies matching browser caching rules. Upload failures drain the request body
 * before the error is sent.
 */
package info.quavilor.server.resource.file;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.AsyncFileDownload;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.caching.TTLParameters;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;
import info.quavilor.util.ByteBufferUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileResource extends AclResource {
    /**
     * Shared parser used by getRedirectLocation to read redirect files.
     */
    public static final JsonParser JSON_PARSER = new JsonParser();
    private static final Logger LOG = LoggerFactory.getLogger(FileResource.class);
    private static final MediaType JSON_MEDIA_TYPE = MediaType.application("json");
    /**
     * Upper bound, 16 MiB, on how many leftover request-body bytes handleUploadError reads and
     * discards after a failed upload.
     */
    private static int MAX_TRUNCATION_SIZE = 16 * 1024 * 1024;
    private final ConverterService converterService;
    private final FileService fileService;
    private CachingService cachingService;
    private FileCRUD fileCRUD;

    protected FileResource(TokenService tokenService, ConverterService converterService,
                           FileService fileService,
                           FileCRUD fileCRUD,
                           CachingService cachingService) {
        super(tokenService);
        this.fileService = fileService;
        this.converterService = converterService;
        this.fileCRUD = fileCRUD;
        this.cachingService = cachingService;
    }

    public FileService getFileService() {
        return fileService;
    }

    /**
     * Parses the ACL header as JSON into an ObjectAcl, or falls back to ObjectAcl.createDefault()
     * when the header is absent.
     */
    protected ObjectAcl readFileACL(Request request) {
        String aclString = request.getHeader(QuavilorHttpHeader.ACL.toString());
        ObjectAcl fileAcl;
        if (aclString != null) {
            fileAcl = converterService.toObject(JSON_MEDIA_TYPE, ObjectAcl.class, aclString);
        } else {
            fileAcl = ObjectAcl.createDefault();
        }
        return fileAcl;
    }

    /**
     * Writes the ACL header only when the ACL has rules, so files with an empty ACL send no ACL
     * header.
     */
    protected void setAclHeader(Response response, ObjectAcl acl) {
        if (acl.hasRules()) {
            String aclString = converterService.toString(acl, ObjectAcl.class, JSON_MEDIA_TYPE);
            response.setHeader(QuavilorHttpHeader.ACL.toString(), aclString);
        }
    }

    /**
     * Streams the request body into storage without blocking a thread. A caller-supplied ACL must
     * still grant the uploader write access. The upload channel opens only on the first buffer
     * flush, and onComplete runs after the channel closes and before the async context completes.
     */
    protected void uploadAsync(Request request, Response response, UserInfo userInfo, Bucket bucket,
                               QuavilorFileMetadata fileMetadata, boolean asNewFile,
                               Runnable onComplete) throws IOException, RestException {
        ObjectAcl objectAcl = readFileACL(request);
        if (!objectAcl.hasWritePermission(userInfo))
            throw new BadRequest("Restricting own write access is prohibited.");

        // The value is -1 when the request declares no length, and it is stored on the metadata as
        // given.
        long contentLength = request.getContentLengthLong();
        fileMetadata.setContentLength(contentLength);
        fileMetadata.setAcl(objectAcl);

        AsyncContext context = request.startAsync();
        // A timeout of 0 disables the servlet async timeout, so slow uploads are not cut off.
        context.setTimeout(0);

        // When the body length is known, the buffer never exceeds it. For example, a 64 KiB upload
        // buffer and a 10 KiB body give a 10 KiB buffer, which is filled and flushed once.
        int bufferSize = fileCRUD.getUploadBufferSize();
        if (contentLength > -1) {
            bufferSize = (int) Math.min(bufferSize, contentLength);
        }

        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        ServletInputStream in = request.getInputStream();
        in.setReadListener(new ReadListener() {
            private AbortableWritableByteChannel out;

            @Override
            public void onDataAvailable() throws IOException {
                try {
                    // Reads only while the stream reports it can read without blocking; the
                    // container calls this method again when more data arrives.
                    while (in.isReady()) {
                        int count = ByteBufferUtil.readFrom(buffer, in);
                        // A full buffer is flipped for reading, written out and cleared, so one
                        // buffer is reused for the whole body.
                        if (!buffer.hasRemaining()) {
                            buffer.flip();
                            flushBuffer();
                            buffer.clear();
                        }

                        // End of stream leaves any partial buffer for onAllDataRead to flush.
                        if (count == -1) return;
                    }
                } catch (RestException e) {
                    this.onError(e);
                } catch (IOException e) {
                    // Only IOExceptions that wrap a RestException are turned into an error
                    // response; any other IOException propagates to the container.
                    if (!(e.getCause() instanceof RestException))
                        throw e;
                    this.onError(e.getCause());
                }
            }

            @Override
            public void onAllDataRead() throws IOException {
                try {
                    // After a clear with nothing read, flipping yields an empty buffer, so nothing
                    // is written twice.
                    buffer.flip();
                    // Flushing when out is null opens the channel even for a body that never
                    // filled the buffer, including an empty body, so every upload creates a stored
                    // file.
                    if (out == null || buffer.hasRemaining()) {
                        flushBuffer();
                    }
                    // The channel must be closed before onComplete runs and before the async
                    // context completes.
                    out.close();
                    onComplete.run();
                    context.complete();
                } catch (RestException e) {
                    this.onError(e);
                } catch (IOException e) {
                    if (!(e.getCause() instanceof RestException))
                        throw e;
                    this.onError(e.getCause());
                }
            }

            private void flushBuffer() throws IOException, RestException {
                if (out == null) {
                    // The MIME type is detected once, from the request content type, the object
                    // key and the first buffered chunk, before the upload channel is created.
                    fileMetadata.setMimeType(fileService.detectContentType(request.getContentType(), fileMetadata.getId().getKey(), true, buffer));
                    out = fileCRUD.upload(fileMetadata, asNewFile, userInfo);
                }
                out.write(buffer);
            }

            // Aborts a partly written upload if one was opened, records any abort failure as
            // suppressed, then sends the error and completes the async context.
            @Override
            public void onError(Throwable t) {
                if (out != null) {
                    try {
                        out.abort();
                    } catch (Exception e) {
                        t.addSuppressed(e);
                    }
                }
                handleUploadError(request, response, t);
                context.complete();
            }
        });
    }

    /**
     * Reads and discards up to MAX_TRUNCATION_SIZE bytes of the remaining body in 4 KiB chunks,
     * then sends the error derived from t. Read failures are attached to t rather than replacing
     * it.
     */
    protected void handleUploadError(Request request, Response response, Throwable t) {
        int consumed = 0;
        byte[] buffer = new byte[4096];
        try (ServletInputStream in = request.getInputStream()) {
            int read;
            do {
                if ((read = in.read(buffer)) == -1)
                    break;
                consumed += read;
            } while (consumed < MAX_TRUNCATION_SIZE);
        } catch (IOException ioe) {
            t.addSuppressed(ioe);
        }

        response.sendError(RestException.of(t));
    }

    /**
     * Sets the ETag, ACL, size, length and content type headers from the file before any body
     * bytes go out.
     */
    protected void downloadAsync(Request request, Response response, QuavilorFile file) throws IOException {
        long contentLength = file.getContentLength();

        response.setHeader(HttpHeader.ETAG.asString(), file.getVersion().getAsHeader());
        setAclHeader(response, file.getAcl());
        response.setHeader(QuavilorHttpHeader.SIZE.toString(), Long.toString(contentLength));
        response.setContentLengthLong(contentLength);
        response.setContentType(file.getMimeType().toString());

        // HEAD requests get the headers only, and the file's readable stream is closed here
        // because no body will read it.
        if (request.getMethod().equalsIgnoreCase(HttpMethod.HEAD.asString())) {
            file.getReadableStream().close();
            return;
        }

        // The body transfer is handed to an AsyncFileDownload built with the download buffer size
        // and the service's byte buffer pool; no reference to it is kept here.
        new AsyncFileDownload(request, response, file, fileCRUD.getDownloadBufferSize(), getFileService().getByteBufferPool());
    }

    /**
     * Reads the file's content as a UTF-8 JSON object and returns the string under the "*" key as
     * the redirect target.
     */
    private String getRedirectLocation(QuavilorFile file) throws BadRequest, IOException {
        JsonObject json;
        try (Reader reader = Channels.newReader(file.getReadableStream(), StandardCharsets.UTF_8.name())) {
            json = JSON_PARSER.parse(reader).getAsJsonObject();
        }
        JsonElement el = json.get("*");
        // A missing key and an explicit JSON null are both rejected as a redirect without a
        // location.
        if (el == null || el.isJsonNull())
            throw new BadRequest("Redirect without location");
        return el.getAsString();
    }

    /**
     * Returns null when the object does not exist. Without none-match versions or a modified-since
     * time, the FileRef carries the match version and a full download is made; otherwise the
     * stored object is revalidated against those conditions.
     */
    protected QuavilorFileMetadata getFile(Request request, UserInfo userInfo, Bucket b, ObjectId id) throws BucketNotFound, IOException, ObjectOutOfDate {
        QuavilorFileMetadata result;
        List<Version> noneMatchVersions = getNoneMatchVersion(request);
        Version matchVersion = getMatchVersion(request);
        LocalDateTime mod = getIfModified(request);
        FileRef ref;
        if (noneMatchVersions.isEmpty() &&
                mod == null)
            ref = new FileRef(b, id, matchVersion, null);
        else
            ref = new FileRef(b, id, noneMatchVersions, mod);

        try {
            // This repeats the condition used to build ref, so the download ref always goes to
            // download and the conditional ref always goes to revalidate.
            if (noneMatchVersions.isEmpty()
                    && mod == null) {
                result = fileCRUD.download(ref, userInfo);
            } else {
                result = fileCRUD.revalidate(ref, userInfo);
            }
        } catch (ObjectNotFound ignored) {
            result = null;
        }
        return result;
    }

    /**
     * Chooses browser caching rules from the file's custom status and ACLs. Metadata that is not a
     * QuavilorFile, such as a revalidation result, gets no caching headers here.
     */
    protected void setCachingHeader(Response response, Request request, long ttl, QuavilorFileMetadata fileMetadata, UserInfo userInfo, Permission bucketPermission) {
        String refPath = fileMetadata.getAsPath();
        String customStatus = fileMetadata.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_STATUS);
        TTLParameters ttlParameters = new TTLParameters(ttl);

        // The custom status counts only if it is non-empty and all digits. For example, "301"
        // gives 301, while "30x" or a missing value gives -1.
        int statusCode = !Strings.isNullOrEmpty(customStatus) && customStatus.chars().allMatch(Character::isDigit) ? Integer.parseInt(customStatus) : -1;
        // Redirects for non-admin users are cached by reference and TTL alone; admins fall through
        // to the ACL-aware branch.
        if (FileService.isRedirect(statusCode) && fileMetadata instanceof QuavilorFile && !userInfo.isAdmin()) {
            cachingService.cacheInBrowser(request, response, fileMetadata.getRef(), ttlParameters);
        } else if (fileMetadata instanceof QuavilorFile) {
            QuavilorFile file = (QuavilorFile) fileMetadata;
            Permission objectPermission = file.getAcl().getReadPermissions();

            boolean isHTML = getFileService().isHTML(file.getMimeType(), refPath);
            // HTML files get the browser TTL from getConnectResourceTTLClient instead of the given
            // ttl.
            if (isHTML) {
                ttlParameters.browserTTL(cachingService.getConnectResourceTTLClient());
            }

            cachingService.cacheInBrowserWithAcls(request, response, fileMetadata.getRef(), bucketPermission, objectPermission, ttlParameters);

            // Ties the cached response to the file's bucket.
            cachingService.dependsOnBucket(response, fileMetadata.getBucket().getAsFile());
        }
    }

    /**
     * Sends one of three responses. A redirect status on a full file sends Location with that
     * status. Any other full file sends its headers and streams the body. Metadata-only results
     * get 304 with ETag and Last-Modified.
     */
    protected void sendFile(QuavilorFileMetadata result, Request request, Response response) throws BadRequest, IOException {
        String customStatus = result.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_STATUS);
        int statusCode = !Strings.isNullOrEmpty(customStatus) && customStatus.chars().allMatch(Character::isDigit) ? Integer.parseInt(customStatus) : -1;
        if (FileService.isRedirect(statusCode) && result instanceof QuavilorFile) {
            QuavilorFile file = (QuavilorFile) result;

            String location = getRedirectLocation(file);
            response.setHeader(HttpHeader.LOCATION.asString(), location);
            response.setStatus(statusCode);
        } else if (result instanceof QuavilorFile) {
            response.setHeader(HttpHeader.ETAG.asString(), result.getVersion().getAsHeader());
            // Last-Modified is rendered in UTC in RFC 1123 form, as HTTP date headers use.
            response.setHeader(HttpHeader.LAST_MODIFIED.asString(), result.getLastModified().atZone(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME));
            QuavilorFile file = (QuavilorFile) result;
            if (file.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_ENCODING) != null) {
                response.setHeader(HttpHeader.CONTENT_ENCODING.asString(), file.getCustomMetadataOf(QuavilorFileMetadata.CUSTOM_ENCODING));
            }

            response.setHeader(QuavilorHttpHeader.CREATED_AT.toString(), file.getCreatedAt().atZone(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME));
            // Each filtered custom metadata entry is sent as its own header, and the whole set is
            // also sent once as a JSON object under the custom-headers header.
            Map<String, String> filteredCustomMetadata = QuavilorFileMetadata.filterInternalHeaders(result.getCustomMetadata());
            if (!filteredCustomMetadata.isEmpty()) {
                filteredCustomMetadata.forEach(response::setHeader);
                response.setHeader(QuavilorHttpHeader.CUSTOM_HEADERS.toString(), toJsonMap(filteredCustomMetadata).toString());
            }

            // Called last, so every header above is set before the body starts.
            downloadAsync(request, response, file);
        } else {
            response.setHeader(HttpHeader.ETAG.asString(), result.getVersion().getAsHeader());
            response.setHeader(HttpHeader.LAST_MODIFIED.asString(), result.getLastModified().atZone(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME));
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    /**
     * Copies each header entry into a JSON object as string properties; an empty map yields an
     * empty object.
     */
    private JsonObject toJsonMap(Map<String, String> customHeader) {
        JsonObject json = new JsonObject();
        if (customHeader.isEmpty())
            return json;
        else {
            for (Map.Entry<String, String> entry : customHeader.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
        }

        return json;
    }

    public CachingService getCachingService() {
        return cachingService;
    }

    public FileCRUD getFileCRUD() {
        return fileCRUD;
    }
}
