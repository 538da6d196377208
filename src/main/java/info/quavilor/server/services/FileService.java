package info.quavilor.server.services;

import com.google.common.base.Strings;

import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetURI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;
import org.eclipse.jetty.io.ByteBufferPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content type detection and HTML classification for stored files, plus the shared buffer pool.
 */
public class FileService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(FileService.class);
    /**
     * Custom status under which a redirect mapping is stored instead of the origin's 3xx.
     */
    private static final int REDIRECT_MAPPING_STATUS = 231;

    private final ByteBufferPool byteBufferPool;
    private final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();
    private volatile Set<MediaType> htmlMediaTypes = Set.of(MediaType.TEXT_HTML);

    @Inject
    public FileService(ByteBufferPool byteBufferPool) {
        this.byteBufferPool = byteBufferPool;
    }

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) {
        htmlMediaTypes = newConfiguration.getCaching().getHtmlMediaTypes();
    }

    public ByteBufferPool getByteBufferPool() {
        return byteBufferPool;
    }

    /**
     * A specific Content-Type header wins. Otherwise the type is detected from the file name and,
     * if inspectContent is set, from the first bytes of the content. The buffer's position is not
     * changed.
     */
    public MediaType detectContentType(String contentTypeHeader, String fileName, boolean inspectContent, ByteBuffer head) {
        MediaType declared = Strings.isNullOrEmpty(contentTypeHeader) ? null : MediaType.parse(contentTypeHeader);
        if (declared != null && !MediaType.OCTET_STREAM.equals(declared.getBaseType())) {
            return declared;
        }

        Metadata metadata = new Metadata();
        if (fileName != null) {
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, fileName);
        }
        ByteArrayInputStream content = null;
        if (inspectContent && head != null) {
            ByteBuffer copy = head.duplicate();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            content = new ByteArrayInputStream(bytes);
        }
        try {
            return mimeTypes.detect(content, metadata);
        } catch (IOException e) {
            LOG.debug("Content type detection failed for {}", fileName, e);
            return MediaType.OCTET_STREAM;
        }
    }

    /**
     * Classified by the configured HTML media types; without a media type, by the .html or .htm
     * extension of the name.
     */
    public boolean isHTML(MediaType mediaType, String name) {
        if (mediaType != null) {
            return htmlMediaTypes.contains(mediaType.getBaseType());
        }
        String lower = Strings.nullToEmpty(name).toLowerCase(Locale.ROOT);
        return lower.endsWith(".html") || lower.endsWith(".htm");
    }

    public boolean isHTML(MediaType mediaType, AssetURI assetURI) {
        return isHTML(mediaType, assetURI.getRequestURI() != null ? assetURI.getRequestURI().getPath() : null);
    }

    /**
     * 3xx redirects except 304, and the stored redirect mapping status 231.
     */
    public static boolean isRedirect(int status) {
        return status == REDIRECT_MAPPING_STATUS || (status >= 300 && status < 400 && status != 304);
    }
}
