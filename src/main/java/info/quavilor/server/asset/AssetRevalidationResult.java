package info.quavilor.server.asset;

import info.quavilor.pluggable.types.data.OSpeedKitAsset;

/**
 * What to do with one asset after its revalidation: delete it, skip it after an error, unmark it
 * as unchanged, or invalidate it because it was updated.
 */
public class AssetRevalidationResult {

    private enum Action { DELETE, SKIP, UNMARK, INVALIDATE }

    private final Action action;
    private final OSpeedKitAsset asset;
    private final AssetStorageStreamResult storageStreamResult;

    private AssetRevalidationResult(Action action, OSpeedKitAsset asset, AssetStorageStreamResult storageStreamResult) {
        this.action = action;
        this.asset = asset;
        this.storageStreamResult = storageStreamResult;
    }

    public static AssetRevalidationResult Delete(OSpeedKitAsset asset) {
        return Delete(asset, null);
    }

    public static AssetRevalidationResult Delete(OSpeedKitAsset asset, AssetStorageStreamResult result) {
        return new AssetRevalidationResult(Action.DELETE, asset, result);
    }

    /**
     * The result is null when the revalidation failed without one.
     */
    public static AssetRevalidationResult Skip(OSpeedKitAsset asset, AssetStorageStreamResult result) {
        return new AssetRevalidationResult(Action.SKIP, asset, result);
    }

    public static AssetRevalidationResult Unmark(OSpeedKitAsset asset, AssetStorageStreamResult result) {
        return new AssetRevalidationResult(Action.UNMARK, asset, result);
    }

    public static AssetRevalidationResult Invalidate(OSpeedKitAsset asset, AssetStorageStreamResult result) {
        return new AssetRevalidationResult(Action.INVALIDATE, asset, result);
    }

    public OSpeedKitAsset getAsset() {
        return asset;
    }

    public AssetStorageStreamResult getStorageStreamResult() {
        return storageStreamResult;
    }

    public boolean shouldDelete() {
        return action == Action.DELETE;
    }

    public boolean shouldInvalidate() {
        return action == Action.INVALIDATE;
    }

    public boolean shouldUnmark() {
        return action == Action.UNMARK;
    }

    /**
     * Skipped assets are the ones whose revalidation failed.
     */
    boolean isError() {
        return action == Action.SKIP;
    }

    @Override
    public String toString() {
        return action + " " + asset.getURL();
    }
}
