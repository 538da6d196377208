package info.quavilor.server.asset;

import info.quavilor.pluggable.types.data.OSpeedKitAsset;

/**
 * One stored asset to fetch again from its origin.
 */
public class AssetRevalidationTask {

    private final OSpeedKitAsset asset;
    private final AssetURI uri;
    private final boolean forceUpdate;

    private AssetRevalidationTask(OSpeedKitAsset asset, AssetURI uri, boolean forceUpdate) {
        this.asset = asset;
        this.uri = uri;
        this.forceUpdate = forceUpdate;
    }

    /**
     * With forceUpdate the origin is asked without validators, so it has to send the full body.
     */
    public static AssetRevalidationTask create(OSpeedKitAsset asset, boolean forceUpdate) {
        return new AssetRevalidationTask(asset, AssetURI.create(asset), forceUpdate);
    }

    public OSpeedKitAsset getAsset() {
        return asset;
    }

    public AssetURI getUri() {
        return uri;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
