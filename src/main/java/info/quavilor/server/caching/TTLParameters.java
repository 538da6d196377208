/*
 * Mutable, fluent holder of HTTP cache settings: separate browser and CDN TTLs,
 * stale-while-revalidate, public caching and a service-worker flag. Setters return this for
 * chaining. needSurrogateControl reports when these settings cannot be expressed by one shared
 * TTL.
 */
package info.quavilor.server.caching;

public class TTLParameters {

    /**
     * 365 days in seconds, 31,536,000.
     */
    private static final long MAX_AGE = 365 * 24 * 60 * 60;
    /**
     * One shared static instance; the fluent setters modify it in place for every user.
     */
    public static TTLParameters MAX_TTL = new TTLParameters(MAX_AGE);

    private long cdnTTL = 0;
    private long browserTTL = 0;
    private long staleWhileRevalidate = 0;
    private boolean cachePublic = false;
    private boolean swCache = false;

    public TTLParameters() {
        this(0, 0);
    }

    /**
     * The estimated TTL is used for both browser and CDN.
     */
    public TTLParameters(TTLEstimation estimation) {
        this(estimation.getTTL());
    }

    /**
     * Equal browser and CDN TTLs; staleWhileRevalidate stays 0 and cachePublic false.
     */
    public TTLParameters(long ttl) {
        this(ttl, ttl);
    }

    public TTLParameters(long browserTTL, long cdnTTL) {
        this.browserTTL = browserTTL;
        this.cdnTTL = cdnTTL;
    }

    public TTLParameters cdnTTL(long cdnTTL) {
        this.cdnTTL = cdnTTL;
        return this;
    }

    public TTLParameters browserTTL(long browserTTL) {
        this.browserTTL = browserTTL;
        return this;
    }

    public TTLParameters staleWhileRevalidate(long staleWhileRevalidate) {
        this.staleWhileRevalidate = staleWhileRevalidate;
        return this;
    }

    public TTLParameters cachePublic(boolean cachePublic) {
        this.cachePublic = cachePublic;
        return this;
    }

    public TTLParameters swCache(boolean swCache) {
        this.swCache = swCache;
        return this;
    }

    public long cdnTTL() {
        return cdnTTL;
    }

    public long browserTTL() {
        return browserTTL;
    }

    public long hardcodedMaxTTL() {
        return MAX_AGE;
    }

    public long staleWhileRevalidate() {
        return staleWhileRevalidate;
    }

    public boolean cachePublic() {
        return cachePublic;
    }

    public boolean swCache() {
        return swCache;
    }

    public boolean needSurrogateControl() {
        // Example: public, browser 60, CDN 60, no stale-while-revalidate gives false; any private
        // response, differing TTLs or positive stale-while-revalidate gives true.
        return !cachePublic() || browserTTL() != cdnTTL() || staleWhileRevalidate() > 0;
    }
}
