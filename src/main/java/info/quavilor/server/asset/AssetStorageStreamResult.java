/*
 * Holds the outcome of one storage upload and is handed out through the storage future. canceled
 * means nothing was written, and isWritten is simply its negation. isNotFound can only be set
 * through the full constructor, and error through the full or the four-argument one.
 */
package info.quavilor.server.asset;

import info.quavilor.files.QuavilorFileMetadata;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;

/**
 * Result upload result from Asset CRUD
 */
public class AssetStorageStreamResult {

    private final QuavilorFileMetadata fileMetadata;
    private final AssetURI assetURI;
    private final Request request;
    private final Response response;
    /**
     * True for aborted uploads, unchanged redirects, 304, 404 and error results built by
     * AssetStorageStreamAdapter.
     */
    private final boolean canceled;
    private final boolean isNotFound;
    private final Exception error;


    public AssetStorageStreamResult(QuavilorFileMetadata fileMetadata, AssetURI assetURI, Request request,
                                    Response response, boolean canceled, boolean isNotFound, Exception error) {

        this.fileMetadata = fileMetadata;
        this.assetURI = assetURI;
        this.request = request;
        this.response = response;
        this.canceled = canceled;
        this.isNotFound = isNotFound;
        this.error = error;
    }

    public AssetStorageStreamResult(QuavilorFileMetadata fileMetadata, AssetURI assetURI, Request request, Response response,
                                    boolean canceled) {
        this(fileMetadata, assetURI, request, response, canceled, false, null);
    }

    public AssetStorageStreamResult(AssetURI assetURI, Request request, Response response, Exception error) {
        // Error results are always canceled, are never marked not-found and carry no file
        // metadata.
        this(null, assetURI, request, response, true, false, error);
    }

    public QuavilorFileMetadata getFileMetadata() {
        return fileMetadata;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public AssetURI getAssetURI() {
        return assetURI;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isWritten() {
        return !canceled;
    }

    public boolean isNotFound() {
        return isNotFound;
    }

    public Exception getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }
}
