/*
 * Counts requests per client IP with a RateLimiter. When a count passes a threshold, the response
 * gets a too-many-requests status and a ban set through CachingService. configure must run before
 * doStart, because doStart reads the size and window from the stored config to build the limiter.
 * While disabled, the counting methods return 0 and the clear methods do nothing. Client IP
 * resolution reads X-Forwarded-For only when the direct peer is a configured trusted proxy, and
 * caches the result as a request attribute.
 */
package info.quavilor.server.services;

import com.google.common.base.Strings;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.ratelimiter.RateLimiter;
import info.quavilor.util.CIDRUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;

/**
 * Service for handling rate limiting.
 */
public class RateLimitingService extends Service {

    /**
     * Request attribute key that caches the resolved IP per request. A cached null reads the same
     * as no entry, so a null result is recomputed on each call.
     */
    private static final String CLIENT_IP = RateLimitingService.class.getName();
    private static final InetAddressValidator instance = InetAddressValidator.getInstance();
    private QuavilorConfiguration.RateLimitingConfig config;
    private CIDRUtils[] trustedProxies;
    private int defaultThreshold;
    private RateLimiter rateLimiter;
    private CachingService cachingService;

    @Inject
    public RateLimitingService(CachingService cachingService) {
        this.cachingService = cachingService;
    }

    public static String getClientIPElseProxy(HttpServletRequest request, CIDRUtils[] trustedProxies) {
        final String clientIP = getClientIP(request, trustedProxies);

        // Falls back to the peer address when resolution gives null, which happens when a trusted
        // proxy sent no forwarding header or no usable address in it.
        return clientIP == null ? request.getRemoteAddr() : clientIP;
    }

    public static String getClientIP(HttpServletRequest request, CIDRUtils[] trustedProxies) {
        String clientIP = (String) request.getAttribute(CLIENT_IP);

        if (clientIP == null) {
            final String XFFHeader = request.getHeader(HttpHeader.X_FORWARDED_FOR.asString());

            clientIP = request.getRemoteAddr();

            // An untrusted peer's own address is used and any forwarding header is ignored. A
            // trusted peer with an empty header resolves to null.
            if (trustedProxies != null && isTrustedProxy(clientIP, trustedProxies)) {
                if (!Strings.isNullOrEmpty(XFFHeader)) {
                    final String[] forwardedIPs = XFFHeader.split(",");

                    try {
                        // If getRealIP throws IllegalArgumentException, clientIP keeps the proxy's
                        // own remote address.
                        clientIP = getRealIP(forwardedIPs, trustedProxies);
                    } catch (IllegalArgumentException e) {
                    }
                } else {
                    clientIP = null;
                }
            }

            request.setAttribute(CLIENT_IP, clientIP);
        }

        return clientIP;
    }

    private static String getRealIP(String[] forwardedIPs, CIDRUtils[] trustedProxies) {
        for (int i = forwardedIPs.length - 1; i >= 0; i--) {
            String ip = forwardedIPs[i].trim();

            if (!isTrustedProxy(ip, trustedProxies) && (instance.isValidInet4Address(ip) || instance.isValidInet6Address(ip)))
                return ip;
        }

        return null;
    }

    private static boolean isTrustedProxy(String ip, CIDRUtils[] trustedProxies) {
        // An address that is not valid IPv4 or IPv6 never counts as a trusted proxy.
        if (!instance.isValidInet4Address(ip) && !instance.isValidInet6Address(ip))
            return false;

        return Arrays.stream(trustedProxies).anyMatch(trustedProxy -> trustedProxy.isInRange(ip));
    }

    @Override
    protected void doStart() throws Exception {
        // The configured size is multiplied by 1024, and the window is taken in seconds.
        rateLimiter = RateLimiter.createSimpleRateLimiter(config.size() * 1024, config.window(), TimeUnit.SECONDS, 16);
    }

    @Override
    public synchronized void configure(QuavilorConfiguration configuration) throws Exception {
        this.config = configuration.ratelimiting();
        this.defaultThreshold = config.threshold();
        this.trustedProxies = configuration.trustedProxies();
        setEnabled(config.enabled());
    }

    public String getIP(HttpServletRequest request) {
        return getClientIP(request, trustedProxies);
    }

    public long limit(String id) {
        if (!isEnabled()) {
            // With 0 returned while disabled, no non-negative threshold can ever be exceeded.
            return 0;
        }

        // Records this hit and returns the resulting count for the id.
        return rateLimiter.reportAndCount(id);
    }

    public boolean limit(Request request, HttpServletResponse response) throws IOException {
        String ip = getIP(request);

        if (ip == null) {
            // A request whose IP resolves to null is never limited.
            return false;
        } else {
            return limit(ip, defaultThreshold, response);
        }
    }

    public boolean limit(String ip, int threshold, HttpServletResponse response) throws IOException {
        // A strict comparison: with threshold 100, a count of 100 passes and 101 is limited.
        boolean limited = limit(ip) > threshold;

        if (limited) {
            setBanningHeaders(response, ip);
            // Closing the writer ends the response body after the ban headers and status are set.
            response.getWriter().close();
        }

        return limited;
    }

    public void setBanningHeaders(HttpServletResponse response, String ip) {
        // The ban length comes from the config's ban value.
        cachingService.cacheBanned(response, ip, this.config.ban());
        response.setStatus(QuavilorStatusCodes.TOO_MANY_REQUESTS, "Too Many Requests");
    }

    public long getCount(String id) {
        if (!isEnabled()) {
            return 0;
        }

        return rateLimiter.getCount(id);
    }

    public boolean isLimited(String id) {
        // Reads the count without reporting a hit, so checking does not raise it.
        return getCount(id) > defaultThreshold;
    }

    public void clear() {
        if (isEnabled()) {
            rateLimiter.clear();
        }
    }

    public void clear(String ip) {
        if (isEnabled()) {
            rateLimiter.clear(ip);
        }
    }
}
