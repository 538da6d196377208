package info.quavilor.files;

import java.util.Locale;

import org.apache.tika.mime.MediaType;

/**
 * Coarse content category of a stored asset, derived from its media type. toString gives the
 * lower-case name, e.g. "css".
 */
public enum ContentType {
    HTML, CSS, JS, JSON, IMAGE, FONT, VIDEO, AUDIO;

    /**
     * Parameters are ignored: "text/html; charset=utf-8" gives HTML, "image/svg+xml" IMAGE,
     * "application/manifest+json" JSON.
     *
     * @throws IllegalArgumentException if the media type falls in none of the categories
     */
    public static ContentType fromMediaType(MediaType mediaType) {
        String type = mediaType.getType();
        String subtype = mediaType.getSubtype();
        switch (type) {
            case "image":
                return IMAGE;
            case "font":
                return FONT;
            case "video":
                return VIDEO;
            case "audio":
                return AUDIO;
            default:
                break;
        }
        if (subtype.equals("html") || subtype.equals("xhtml+xml")) {
            return HTML;
        }
        if (subtype.equals("css")) {
            return CSS;
        }
        if (subtype.equals("javascript") || subtype.equals("x-javascript") || subtype.equals("ecmascript")) {
            return JS;
        }
        if (subtype.equals("json") || subtype.endsWith("+json")) {
            return JSON;
        }
        if (subtype.startsWith("font-") || subtype.startsWith("x-font-") || subtype.equals("vnd.ms-fontobject")) {
            return FONT;
        }
        throw new IllegalArgumentException("No content type for media type " + mediaType);
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
