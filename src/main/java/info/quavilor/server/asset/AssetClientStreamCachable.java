package info.quavilor.server.asset;

import info.quavilor.pluggable.types.data.Cachable;

import java.time.LocalDateTime;

/**
 * An asset just fetched from its origin. It counts as created and last modified now, so the TTL
 * estimators give it their default TTL.
 */
public class AssetClientStreamCachable implements Cachable {

    private final AssetURI assetURI;
    private final LocalDateTime fetchedAt = LocalDateTime.now();

    public AssetClientStreamCachable(AssetURI assetURI) {
        this.assetURI = assetURI;
    }

    @Override
    public LocalDateTime getCreatedAt() {
        return fetchedAt;
    }

    @Override
    public LocalDateTime getLastModified() {
        return fetchedAt;
    }

    @Override
    public String toString() {
        return String.valueOf(assetURI);
    }
}
