package info.quavilor.server.asset;

/**
 * An asset requested by its hash ("hash://..."): it has no URL, so it can only be served from
 * storage.
 */
public class AssetHashURI extends AssetURI {

    public AssetHashURI(String hash) {
        super(hash, null, null, AssetVariation.DEFAULT, null);
    }

    @Override
    public boolean isHashURI() {
        return true;
    }

    @Override
    public String toString() {
        return "hash://" + getHash();
    }
}
