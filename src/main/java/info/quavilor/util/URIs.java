package info.quavilor.util;

import java.net.URI;
import java.net.URISyntaxException;

public class URIs {

    private static final String fileSchema = "file";
    private static final String blobSchema = "blob";

    public static String getOrigin(URI uri) {

        final String scheme = uri.getScheme();

        // No scheme or the file scheme gives null.
        if ((null != scheme) && !scheme.equals(fileSchema)) {

            if (scheme.equals(blobSchema)) {


                final String schemeSpecificPart = uri.getSchemeSpecificPart();

                return getOrigin(URI.create(schemeSpecificPart));

            } else {
                // Only the scheme is lowercased, and without an authority the result ends at
                // "://".
                final String origin = scheme.toLowerCase() + "://";
                final String authority = uri.getAuthority();
                return null != authority ? origin + authority : origin;
            }
        }
        return null;
    }

    public static URI cloneWithOrigin(URI uri, String origin) {

        try {
            final String scheme;
            final String authority;
            if (origin.contains("://")) {
                final URI authorityURI = URI.create(origin);
                scheme = authorityURI.getScheme();
                authority = authorityURI.getAuthority();
            } else {
                scheme = uri.getScheme();
                authority = origin;
            }
            return new URI(scheme, authority, uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Only the last segment is checked for a dot. split drops trailing empty segments, so
     * "a/b.txt/" still counts.
     */
    public static boolean isFilePath(String path) {
        if (path.isEmpty())
            return false;

        final String[] pathElements = path.split("/");
        // A path of only slashes, like "/", splits into no elements.
        if (pathElements.length == 0)
            return false;

        return pathElements[pathElements.length - 1].contains(".");
    }
}
