/*
 * Writes an origin response into file storage as it streams in, then completes a future with the
 * outcome. initContent opens an upload channel only for statuses that are neither errors nor
 * redirects. onContent appends each chunk to that channel, and onComplete uses the status and the
 * shared storageOut state to decide whether to finish, abort or replace the upload. Redirects are
 * not stored as body bytes; they are stored as a small JSON mapping whose "*" key holds the
 * Location target, merged into any mapping already stored. On each branch of onComplete the future
 * ends up done, either completed here or already failed earlier.
 */
package info.quavilor.server.asset;

import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.server.resource.file.FileResource;
import info.quavilor.server.services.FileService;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetStorageStreamAdapter extends AssetStreamAdapter implements Response.CompleteListener {

    private static final Logger LOG = LoggerFactory.getLogger(AssetStorageStreamAdapter.class);

    private final FileCRUD fileCRUD;
    private final OSpeedKitAsset oSpeedKitAsset;
    private final CompletableFuture<AssetStorageStreamResult> future;
    private final FileRef fileRef;
    private final AssetURI assetURI;
    /**
     * Metadata of the most recent upload opened by getUploadChannel, or the downloaded mapping
     * file when a redirect target is unchanged; this is what the result reports.
     */
    private QuavilorFileMetadata quavilorFileMetadata;
    /**
     * Open upload channel. It is null until initContent accepts the response, and it stays null
     * for error and redirect responses.
     */
    private AbortableWritableByteChannel storageOut;

    public AssetStorageStreamAdapter(AssetURI assetURI, FileCRUD fileCRUD, OSpeedKitAsset oSpeedKitAsset, CompletableFuture<AssetStorageStreamResult> assetStorageStreamResultFuture) {
        this.assetURI = assetURI;
        this.fileCRUD = fileCRUD;
        this.fileRef = assetURI.toFileRef();
        this.oSpeedKitAsset = oSpeedKitAsset;
        this.future = assetStorageStreamResultFuture;
    }

    @Override
    public void onContent(Response response, List<ByteBuffer> content) {
        // A failed write does not stop the stream. It only fails the future, so that onComplete
        // later aborts the upload instead of finishing it.
        try {
            //Asset URI redirects has no storage instance (storageOut = null)
            if (storageOut != null) {
                //No asset storage instance for errors
                storageOut.write(content);
            }
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
    }

    @Override
    public void initContent(Response response, final AssetOriginMetadata metadata) {
        if (shouldHandleContent(response)) {
            storageOut = getUploadChannel(response, metadata);
        }
    }

    @Override
    public void onComplete(Result result) {
        try {
            final Response response = result.getResponse();
            // Checked first because a write in onContent may already have failed the future. In
            // that case the upload is only aborted and logged, not completed again.
            if (future.isCompletedExceptionally()) {
                handleError(response);
            } else if (response.getStatus() == HttpStatus.NOT_FOUND_404) {
                // 404 is tested before the general error check, so it yields a not-found result
                // without an error instead of an error result.
                future.complete(handleNotFound(result));
            } else if (isError(response.getStatus()) || result.isFailed()) {
                // Client errors, server errors and transport failures abort any partial upload and
                // report the failure mapped by getFailure.
                future.complete(handleErrorStatus(result));
            } else if (storageOut != null) {
                // An open channel means the body bytes were already streamed, so the upload only
                // needs closing.
                future.complete(handleContent(result));
            } else if (FileService.isRedirect(response.getStatus())) {
                //No upload channel means redirect
                future.complete(handleRedirect(result, response));
            } else if (response.getStatus() == HttpStatus.NOT_MODIFIED_304) {
                // Reached only when no channel is open. Nothing is uploaded, so the result is
                // canceled and carries no metadata.
                future.complete(handleNotModified(result));
            } else {
                //This handles status codes that are not errors (but also neither 200 or 304)
                future.complete(handleCustomStatus(result, response));
            }
        } catch (Exception e) {
            // This also catches the RuntimeException from getUploadChannel and storage IO errors,
            // so the future fails instead of the exception escaping the listener.
            future.completeExceptionally(e);
        }
    }

    private AssetStorageStreamResult handleNotModified(Result result) {
        return new AssetStorageStreamResult(null, assetURI, result.getRequest(), result.getResponse(), true);
    }

    /**
     * Handles all status that are not errors sent back from the origin even if they are not 200, 304 or Redirects
     * by storing an empty body with the status.
     */
    private AssetStorageStreamResult handleCustomStatus(Result result, Response response) throws IOException {
        //Write empty content to storage
        final ByteBuffer byteBuffer = ByteBuffer.allocate(0);
        // No channel is open on this path, so a fresh one is opened. For a status such as 202, the
        // file metadata records custom status 202 with an empty body.
        this.storageOut = getUploadChannel(response, AssetOriginMetadata.create(response, false, 0));
        this.storageOut.write(byteBuffer);

        // Closing completes the upload. The aborted flag is read only afterwards and is reported
        // as canceled.
        storageOut.close();

        final boolean aborted = storageOut.isAborted();

        return new AssetStorageStreamResult(quavilorFileMetadata, assetURI, result.getRequest(), result.getResponse(), aborted);
    }

    private AssetStorageStreamResult handleNotFound(Result result) {
        //Special case for 404 errors
        return new AssetStorageStreamResult(null, assetURI, result.getRequest(), result.getResponse(), true, true, null);
    }

    private AssetStorageStreamResult handleRedirect(Result result, Response response) throws IOException, ObjectOutOfDate, BucketNotFound, PermissionDenied, ObjectExists {
        boolean wasAborted;
        QuavilorFile quavilorFile = null;
        try {
            // Loads the stored mapping as root. A missing file leaves quavilorFile null, which
            // loadRedirectJsonObject turns into an empty mapping.
            quavilorFile = fileCRUD.download(fileRef, UserInfo.ROOT);
        } catch (ObjectNotFound objectNotFound) {
        }

        // Example: a stored {"*":"/new"} with Location /new is left untouched and reported as
        // canceled. With Location /other, the mapping becomes {"*":"/other"} and is uploaded.
        final JsonObject jsonObject = loadRedirectJsonObject(quavilorFile);

        //Get new target from originMetadata
        String newLocation = response.getHeaders().get(HttpHeader.LOCATION);

        //New location
        if (jsonObject.has("*") && !jsonObject.get("*").isJsonNull()
                && jsonObject.get("*").getAsString().equals(newLocation)) {
            //Store same location - no need to persist
            wasAborted = true; //We should tell the callback, that there was no upload and it should ignore this task instance
            // quavilorFile is non-null here, because an empty mapping never matches.
            quavilorFileMetadata = quavilorFile;
        } else {
            //Update redirect mapping
            wasAborted = false;
            // Other keys of an existing mapping are kept and only "*" is replaced. A missing
            // Location header is stored as JSON null.
            jsonObject.addProperty("*", newLocation);

            //Start new stream to storage
            this.storageOut = getUploadChannel(response, AssetOriginMetadata.create(response, false, -1));
            saveRedirectJsonObject(jsonObject, this.storageOut);
        }

        // On this path wasAborted only reflects whether the mapping changed, not the aborted state
        // of the upload channel.
        return new AssetStorageStreamResult(quavilorFileMetadata, assetURI, result.getRequest(), result.getResponse(), wasAborted);
    }

    private AssetStorageStreamResult handleContent(Result result) throws IOException {
        storageOut.close();

        final boolean wasAborted = storageOut.isAborted();

        return new AssetStorageStreamResult(quavilorFileMetadata, assetURI, result.getRequest(), result.getResponse(), wasAborted);
    }


    /**
     * Used when the future has already failed. It aborts any partial upload and only logs, because
     * the future cannot be completed again.
     */
    private void handleError(Response response) throws IOException {
        //Stop writing to storage
        if (storageOut != null) {
            storageOut.abort();
        }
        LOG.info("Failed to load resource {}: {}", response.getRequest().getURI(), response.getReason());
    }

    private AssetStorageStreamResult handleErrorStatus(Result result) throws IOException {
        if (storageOut != null) {
            storageOut.abort();
        }

        // The four-argument constructor marks the result as canceled and attaches the mapped
        // failure.
        return new AssetStorageStreamResult(this.assetURI, result.getRequest(), result.getResponse(), getFailure(result));
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private JsonObject loadRedirectJsonObject(QuavilorFile quavilorFile) {
        try {
            if (quavilorFile != null) {
                JsonObject jsonObject;
                try (Reader reader = Channels.newReader(quavilorFile.getReadableStream(), StandardCharsets.UTF_8.name())) {
                    // Any read or parse failure, including content that is not a JSON object,
                    // falls back to an empty mapping, so the mapping is then rebuilt from the
                    // current Location alone.
                    jsonObject = FileResource.JSON_PARSER.parse(reader).getAsJsonObject();
                }
                return jsonObject;
            } else {
                return new JsonObject();
            }
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private void saveRedirectJsonObject(JsonObject jsonObject, AbortableWritableByteChannel uploadStream) throws IOException {
        final JsonWriter jsonWriter = new JsonWriter(Channels.newWriter(uploadStream, StandardCharsets.UTF_8.name()));

        //Write the redirect mapping
        try {
            Streams.write(jsonObject, jsonWriter);
            // Writes the buffered mapping without finishing the upload, so a failed write can still
            // be aborted.
            jsonWriter.flush();
        } catch (IOException | RuntimeException e) {
            uploadStream.abort();
            throw e;
        }
        // Closing the writer also closes the upload channel, which finishes the upload.
        jsonWriter.close();
    }

    /**
     * Also sets quavilorFileMetadata, which the result reports. A later call overwrites it.
     */
    private AbortableWritableByteChannel getUploadChannel(Response response, AssetOriginMetadata metadata) {
        this.quavilorFileMetadata = createFileMetadata(assetURI, response, oSpeedKitAsset, metadata);
        try {
            return this.fileCRUD.upload(quavilorFileMetadata, false, UserInfo.ROOT);
        } catch (final ObjectOutOfDate | ObjectExists | PermissionDenied e) {
            // Storage conflicts become an unchecked exception. onComplete turns it into a failed
            // future, while a call from initContent lets it reach the caller.
            throw new RuntimeException("Unable to create upload channel", e);
        }
    }

    private QuavilorFileMetadata createFileMetadata(AssetURI assetURI, Response originResponse, OSpeedKitAsset oSpeedKitAsset, AssetOriginMetadata metadata) {
        final HttpFields originHeader = originResponse.getHeaders();
        final FileRef fileRef = assetURI.toFileRef();

        // Without a media type in the origin metadata, the file is stored as
        // application/octet-stream.
        MediaType mimeType = metadata.getMediaType() != null ? metadata.getMediaType() : MediaType.OCTET_STREAM;

        final QuavilorFileMetadata fileMetadata
                = new QuavilorFileMetadata(fileRef, -1, mimeType, ObjectAcl.createDefault());

        // Only non-200 responses get a status marker. Any status FileService treats as a redirect
        // is stored under the fixed marker "231" rather than its own code, so 301 and 307 both
        // become "231".
        if (originResponse.getStatus() != HttpStatus.OK_200) {
            if (FileService.isRedirect(originResponse.getStatus())) {
                //Redirect
                fileMetadata.addCustomMetadata(QuavilorFileMetadata.CUSTOM_STATUS, "231");
            } else {
                //Other status
                fileMetadata.addCustomMetadata(QuavilorFileMetadata.CUSTOM_STATUS, originResponse.getStatus() + "");
            }
        }

        if (metadata.isGzip()) {
            fileMetadata.addCustomMetadata(QuavilorFileMetadata.CUSTOM_ENCODING, "gzip");
        }

        //Add meta data from original asset
        if (oSpeedKitAsset != null) {
            if (oSpeedKitAsset.getContentHash() != null) {
                fileMetadata.addCustomMetadata(QuavilorFileMetadata.CUSTOM_ASSET_HASH,
                        oSpeedKitAsset.getContentHash());
            }

            // The existing asset's creation time is carried over, converted to an instant at the
            // UTC offset; this happens only when an existing asset was given.
            fileMetadata.addCustomMetadata(QuavilorFileMetadata.CUSTOM_CREATED_AT,
                    oSpeedKitAsset.getCreatedAt().toInstant(ZoneOffset.UTC).toString());
        }
        return fileMetadata;
    }

    @Override
    public boolean shouldHandleContent(Response response) {
        // Returns false for any status of 400 or more and for statuses FileService treats as
        // redirects. All others, such as 200 or 204, are accepted.
        int status = response.getStatus();

        if (isServerErrorStatus(response)
                || isClientErrorStatus(response)
                || FileService.isRedirect(status)) {
            return false;
        }

        return true;
    }
}
