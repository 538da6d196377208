package info.quavilor.server.services;

import info.quavilor.config.RuntimeConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks request origins and redirect URLs against the whitelisted domains of the runtime
 * configuration. An entry is "*" (everything), a host ("example.com"), a wildcard host
 * ("*.example.com"), optionally with scheme and port ("http://localhost:8080").
 */
public class CorsService extends Service {

    private volatile List<AllowedOrigin> allowed = Collections.emptyList();
    /**
     * Starts as the default configuration, which whitelists "*".
     */
    private volatile boolean allowAll = true;
    private volatile String allowedOrigins = "*";

    @Override
    public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) {
        // A null set whitelists nothing; only same-origin requests then pass.
        Set<String> domains = newConfiguration.getWhitelistedDomains() == null
                ? Collections.emptySet() : new TreeSet<>(newConfiguration.getWhitelistedDomains());
        List<AllowedOrigin> list = new ArrayList<>(domains.size());
        for (String domain : domains) {
            list.add(AllowedOrigin.of(domain));
        }
        allowed = list;
        allowAll = domains.contains("*");
        allowedOrigins = String.join(",", domains);
    }

    /**
     * Requests without an Origin header and same-origin requests always pass.
     */
    public boolean verifyRequest(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (origin == null || allowAll) {
            return true;
        }
        try {
            URI uri = parseURL(origin);
            return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName()) || isAllowed(uri);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean verifyURL(String url) {
        try {
            URI uri = parseURL(url);
            return allowAll || isAllowed(uri);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The whitelisted domains, comma separated, as sent to the CDN.
     */
    public String getAllowedOrigins() {
        return allowedOrigins;
    }

    private boolean isAllowed(URI uri) {
        if (uri.getHost() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = effectivePort(uri);
        return allowed.stream().anyMatch(a -> a.matches(scheme, host, port));
    }

    /**
     * Parses a URL or a bare domain; a missing scheme is taken as https.
     *
     * @throws IllegalArgumentException with a message naming the problem
     */
    public static URI parseURL(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("The URL must not be empty.");
        }
        String trimmed = url.trim();
        URI uri;
        try {
            uri = new URI(trimmed.contains("://") ? trimmed : "https://" + trimmed);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("The URL " + url + " is invalid: " + e.getReason(), e);
        }
        if (uri.getAuthority() == null) {
            throw new IllegalArgumentException("The URL " + url + " has no host.");
        }
        return uri;
    }

    /**
     * The origin as browsers send it: scheme://host, with the port only when it is not the
     * scheme's default.
     */
    public static String createOrigin(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() != null ? uri.getHost() : uri.getAuthority();
        int port = uri.getPort();
        boolean defaultPort = port == -1 || port == defaultPort(scheme);
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }

    private static int defaultPort(String scheme) {
        return "http".equals(scheme) || "ws".equals(scheme) ? 80 : 443;
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : defaultPort(uri.getScheme().toLowerCase(Locale.ROOT));
    }

    /**
     * One whitelist entry; a null scheme and a port of -1 match any.
     */
    private static final class AllowedOrigin {
        private final String scheme;
        private final String host;
        private final int port;

        private AllowedOrigin(String scheme, String host, int port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }

        static AllowedOrigin of(String entry) {
            String rest = entry.trim().toLowerCase(Locale.ROOT);
            String scheme = null;
            int index = rest.indexOf("://");
            if (index >= 0) {
                scheme = rest.substring(0, index);
                rest = rest.substring(index + 3);
            }
            index = rest.indexOf('/');
            if (index >= 0) {
                rest = rest.substring(0, index);
            }
            int port = -1;
            index = rest.lastIndexOf(':');
            if (index >= 0 && !rest.endsWith("]")) {
                try {
                    port = Integer.parseInt(rest.substring(index + 1));
                    rest = rest.substring(0, index);
                } catch (NumberFormatException ignored) {
                    // not a port, keep the host as written
                }
            }
            return new AllowedOrigin(scheme, rest, port);
        }

        boolean matches(String scheme, String host, int port) {
            if (this.scheme != null && !this.scheme.equals(scheme)) {
                return false;
            }
            if (this.port != -1 && this.port != port) {
                return false;
            }
            // "*.example.com" matches every subdomain, but not example.com itself.
            return this.host.equals("*") || this.host.equals(host)
                    || this.host.startsWith("*.") && host.endsWith(this.host.substring(1));
        }
    }
}
