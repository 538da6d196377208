package info.quavilor.config;

import java.util.Objects;

/**
 * The origin assets of another origin are fetched from, e.g. {"origin": "https://staging.example.org",
 * "overrideHostHeader": true}
 */
public class OverridingOrigin {

    /**
     * Either "scheme://authority" or only an authority, which keeps the asset's scheme.
     */
    protected String origin;

    /**
     * If true, requests keep the asset's host as Host header.
     */
    protected boolean overrideHostHeader = false;

    public String asString() {
        return origin;
    }

    public boolean isOverrideHostHeader() {
        return overrideHostHeader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OverridingOrigin that = (OverridingOrigin) o;
        return overrideHostHeader == that.overrideHostHeader && Objects.equals(origin, that.origin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(origin, overrideHostHeader);
    }
}
