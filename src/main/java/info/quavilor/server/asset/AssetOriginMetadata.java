package info.quavilor.server.asset;

import info.quavilor.server.services.node.NodeResponse;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;

/**
 * What storage and client need to know about an asset body before its first bytes: media type,
 * whether it is gzip encoded, and its length (-1 if unknown).
 */
public class AssetOriginMetadata {

    private final MediaType mediaType;
    private final boolean gzip;
    private final long contentLength;

    private AssetOriginMetadata(MediaType mediaType, boolean gzip, long contentLength) {
        this.mediaType = mediaType;
        this.gzip = gzip;
        this.contentLength = contentLength;
    }

    /**
     * The length is taken from the Content-Length header.
     */
    public static AssetOriginMetadata create(Response response, boolean gzip) {
        return create(response, gzip, response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH.asString()));
    }

    public static AssetOriginMetadata create(Response response, boolean gzip, long contentLength) {
        return new AssetOriginMetadata(MediaType.parse(response.getHeaders().get(HttpHeader.CONTENT_TYPE)), gzip, contentLength);
    }

    /**
     * For a body produced by the Node.js transformation instead of the origin.
     */
    public static AssetOriginMetadata create(NodeResponse<?> response, boolean gzip, long contentLength) {
        return new AssetOriginMetadata(response.getContentType(), gzip, contentLength);
    }

    /**
     * Null if the response has no parseable content type.
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    public boolean isGzip() {
        return gzip;
    }

    public long getContentLength() {
        return contentLength;
    }
}
