/*
 * Pairs the URI of one asset with two pending results for it: one future for the storage side and
 * one for the client side. The fields are final, so the getters return the same future objects
 * passed to the constructor. Completing a future elsewhere is therefore visible to every holder of
 * this object.
 */
package info.quavilor.server.asset;

import java.util.concurrent.CompletableFuture;

public class AssetStreamFutures {
	private final CompletableFuture<AssetStorageStreamResult> assetStorageStreamResultCompletableFuture;
	private final CompletableFuture<AssetClientStreamResult> assetClientStreamResultCompletableFuture;
	private final AssetURI assetURI;

	public AssetStreamFutures(AssetURI assetURI, CompletableFuture<AssetStorageStreamResult> assetStorageStreamResultCompletableFuture, CompletableFuture<AssetClientStreamResult> assetClientStreamResultCompletableFuture) {
		this.assetURI = assetURI;
		this.assetStorageStreamResultCompletableFuture = assetStorageStreamResultCompletableFuture;
		this.assetClientStreamResultCompletableFuture = assetClientStreamResultCompletableFuture;
	}

	public CompletableFuture<AssetStorageStreamResult> getAssetStorageStreamResultFuture() {
		return assetStorageStreamResultCompletableFuture;
	}

	public CompletableFuture<AssetClientStreamResult> getAssetClientStreamResultFuture() {
		return assetClientStreamResultCompletableFuture;
	}

	public AssetURI getAssetURI() {
		return assetURI;
	}
}
