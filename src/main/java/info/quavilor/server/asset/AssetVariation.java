package info.quavilor.server.asset;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variants of an asset that an origin serves differently by device. The variation is requested
 * with the query parameter "bqvariation" (e.g. "?bqvariation=mobile"), which is not passed on to
 * the origin; the origin request is sent with the variation's user agent instead.
 */
public enum AssetVariation {
    DEFAULT("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"),
    MOBILE("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");

    private static final Pattern PARAMETER = Pattern.compile("([?&])bqvariation=([^&#]*)&?");

    private final String userAgent;

    AssetVariation(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * An unknown or missing variation gives DEFAULT.
     */
    public static AssetVariation detectVariation(String url) {
        Matcher matcher = PARAMETER.matcher(url);
        if (matcher.find()) {
            try {
                return valueOf(matcher.group(2).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // unknown variation
            }
        }
        return DEFAULT;
    }

    /**
     * The URL without the variation parameter, e.g. "https://a.example/x?bqvariation=mobile&y=1"
     * gives "https://a.example/x?y=1".
     */
    public String removeVariation(String url) {
        Matcher matcher = PARAMETER.matcher(url);
        if (!matcher.find()) {
            return url;
        }
        String head = url.substring(0, matcher.start());
        String rest = url.substring(matcher.end());
        if (rest.isEmpty() || rest.startsWith("#")) {
            return head + rest;
        }
        return head + matcher.group(1) + rest;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
