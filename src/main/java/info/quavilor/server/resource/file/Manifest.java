/*
 * Handles POSTs that replace the web app manifest stored as manifest.json in the file bucket
 * "www". The caller needs insert or update permission on that bucket. When the posted JSON has a
 * non-empty newIconUrl, the image is fetched over http or https, checked to be square and at least
 * 72 px wide, and scaled to each standard size it can reach. Each scaled image is uploaded as a
 * PNG, and the resulting entries replace the manifest's "icons" array. The manifest is then
 * written as JSON, its write reported to the caching service, and 202 returned.
 */
package info.quavilor.server.resource.file;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.AbortableWritableByteChannel;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.TokenService;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.mime.MediaType;

public class Manifest extends AclResource {

    private final FileCRUD fileCRUD;
    private final BucketAclService aclService;
    private final CachingService cachingService;

    @Inject
    public Manifest(TokenService tokenService, FileCRUD fileCRUD,
                    BucketAclService aclService, CachingService cachingService) {
        super(tokenService);
        this.fileCRUD = fileCRUD;
        this.aclService = aclService;
        this.cachingService = cachingService;
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        UserInfo userInfo = getUserInfo(request, response);
        Bucket bucket = new Bucket("www", Bucket.BucketType.file);
        BaseBucketAcl acl = aclService.getBucketAcl(bucket);
        // Either insert or update permission on the bucket is enough.
        if(!acl.getInsertPermission().hasPermission(userInfo) &&
                !acl.getUpdatePermission().hasPermission(userInfo))
            throw new PermissionDenied("Bucket level insert or update permissions are required on "+bucket.getPath()+".");

        JsonObject manifest = request.readEntity();
        // upload icon
        if(manifest.has("newIconUrl") && !Strings.isNullOrEmpty(manifest.get("newIconUrl").getAsString())) {
            URL iconUrl = new URL(manifest.get("newIconUrl").getAsString());
            String protocol = iconUrl.getProtocol();
            // Only http and https URLs are fetched; any other protocol is rejected before ImageIO
            // opens the URL.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
                throw new BadRequest("The icon for the manifest must be referenced by an http or https URL.");
            try {
                BufferedImage img = ImageIO.read(iconUrl);
                // ImageIO.read returns null when no registered reader recognises the data.
                if (img == null)
                    throw new BadRequest("The uploaded icon for the manifest is not valid.");
                if(img.getWidth() != img.getHeight())
                    throw new BadRequest("The uploaded icon for the manifest should have equal height and width.");
                if (img.getWidth() < 72)
                    throw new BadRequest("The uploaded icon should have a minimum of 72 pixel in size.");
                int[] sizes = {72, 96, 128, 144, 152, 192, 384, 512};
                // Only sizes no larger than the original are produced; a 100 px source yields the
                // 72 and 96 px icons.
                List<BufferedImage> iconList = process(img, sizes);

                // Derives a base name from the URL's last path segment without its extension. For
                // example, "/img/logo.png" has its slash at 4 and its dot at 9, giving
                // "manifest-icons/logo". A dot before the last slash, or none, keeps the whole
                // segment.
                String fileName = iconUrl.getFile();
                int slashIndex = fileName.lastIndexOf("/");
                int index = fileName.lastIndexOf(".");
                if (index <= slashIndex)
                    index = fileName.length();
                fileName = "manifest-icons/" + fileName.substring(slashIndex + 1, index);
                JsonArray icons = createIcons(iconList, fileName, userInfo);
                manifest.add("icons", icons);
                manifest.remove("newIconUrl");
            } catch (IOException e) {
                throw new BadRequest("The uploaded icon for the manifest is not valid.");
            }
        }

        ObjectId manifestId = new ObjectId("manifest.json");
        FileRef manifestFileRef = new FileRef(bucket, manifestId, Version.NONE, null);
        // Version.NONE and a content length of -1 are used because the JSON is serialized straight
        // into the channel, so its size is unknown beforehand.
        QuavilorFileMetadata manifestFileMetadata = new QuavilorFileMetadata(manifestFileRef, -1, MediaType.parse("application/json"), ObjectAcl.createDefault());
        AbortableWritableByteChannel manifestUpload = fileCRUD.upload(manifestFileMetadata, false, userInfo);
        // Closing the writer closes the underlying upload channel, which finishes the manifest
        // upload before the write is reported.
        try (JsonWriter jsonWriter = new JsonWriter(Channels.newWriter(manifestUpload, StandardCharsets.UTF_8.name()))) {
            Streams.write(manifest, jsonWriter);
        }

        cachingService.reportWrite(manifestFileMetadata);

        response.setStatus(HttpServletResponse.SC_ACCEPTED);
    }

    /**
     * Scales with SCALE_SMOOTH onto a new ARGB image. getScaledInstance takes width first, so the
     * parameters are swapped on the way through; callers pass equal values.
     */
    private static BufferedImage resize(BufferedImage img, int height, int width) {
        Image tmp = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resized.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();
        return resized;
    }

    /**
     * Keeps the order of sizes and skips every size larger than the original's height.
     */
    private static List<BufferedImage> process(BufferedImage original, int[] sizes) {
        List<BufferedImage> icons = new ArrayList<>(sizes.length);
        for (int size : sizes) {
            if(original.getHeight() >= size)
                icons.add(resize(original, size, size));
        }

        return icons;
    }

    /**
     * Each icon is encoded to PNG in memory first, so its exact length is known when the upload
     * metadata is created. For example, fileName "manifest-icons/logo" and a 96 px icon give
     * "manifest-icons/logo-96x96.png". All writes are reported to the caching service together
     * after the loop.
     */
    private JsonArray createIcons(List<BufferedImage> iconList, String fileName, UserInfo userInfo) throws IOException, PermissionDenied, ObjectExists, ObjectOutOfDate {
        List<QuavilorFileMetadata> iconMetadatas = new ArrayList<>(iconList.size());

        Bucket bucket = new Bucket("www", Bucket.BucketType.file);
        JsonArray icons = new JsonArray();
        for(BufferedImage icon : iconList) {
            String iconSizes = icon.getWidth() + "x" + icon.getHeight();
            String iconName = fileName + "-" + iconSizes + ".png";
            ObjectId iconId = new ObjectId(iconName);
            FileRef iconFileRef = new FileRef(bucket, iconId, Version.NONE, null);
            ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", pngBytes);
            QuavilorFileMetadata iconFileMetadata = new QuavilorFileMetadata(iconFileRef,
                    pngBytes.size(),
                    MediaType.parse("image/png"),
                    ObjectAcl.createDefault());
            // Try-with-resources closes each upload channel, completing that icon's upload before
            // the next starts.
            try (AbortableWritableByteChannel iconUpload = fileCRUD.upload(iconFileMetadata, false, userInfo)) {
                pngBytes.writeTo(Channels.newOutputStream(iconUpload));
            }

            iconMetadatas.add(iconFileMetadata);

            // The manifest entry uses the stored object name as src, with the same size string and
            // the PNG type.
            JsonObject iconObj = new JsonObject();
            iconObj.addProperty("src", iconName);
            iconObj.addProperty("sizes", iconSizes);
            iconObj.addProperty("type", "image/png");

            icons.add(iconObj);
        }

        cachingService.reportWrites(iconMetadatas);

        return icons;
    }
}
