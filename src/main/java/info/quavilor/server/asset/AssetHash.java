package info.quavilor.server.asset;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.files.FileRef;
import info.quavilor.server.services.AssetService;

/**
 * The hash that names an asset everywhere: it is the id of its metadata object, the key of its
 * stored file and part of its CDN surrogate key.
 */
public class AssetHash {

    private static final String SURROGATE_KEY_PREFIX = "/asset/";

    private final String hash;

    public AssetHash(String hash) {
        this.hash = hash;
    }

    /**
     * The hash of the asset whose metadata object has the given ref.
     */
    public static AssetHash create(ObjectRef ref) {
        return new AssetHash(ref.getId().getKey());
    }

    public String getHash() {
        return hash;
    }

    /**
     * The key of the stored file in the asset file bucket.
     */
    public String getKeyName() {
        return hash;
    }

    public String getSurrogateKey() {
        return SURROGATE_KEY_PREFIX + hash;
    }

    public ObjectRef toObjectRef() {
        return ObjectRef.of(Bucket.SPEED_KIT_ASSET, new ObjectId(hash));
    }

    public FileRef toFileRef() {
        return new FileRef(AssetService.ASSET_FILE_BUCKET, new ObjectId(getKeyName()));
    }
}
