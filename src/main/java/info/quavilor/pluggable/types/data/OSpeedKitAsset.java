package info.quavilor.pluggable.types.data;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Set;

/**
 * The metadata of an asset fetched from an origin. Its id is the hash of the asset's URL and origin.
 */
public interface OSpeedKitAsset extends OObject {

    /**
     * @return the hash of the URL and origin that identifies the asset
     */
    default String getHash() {
        return getId().getKey();
    }

    default String getURL() {
        return (String) getValue("url");
    }

    default void setURL(String url) {
        setValue("url", url);
    }

    default String getVariation() {
        return (String) getValue("variation");
    }

    default void setVariation(String variation) {
        setValue("variation", variation);
    }

    default String getAssetOrigin() {
        return (String) getValue("assetOrigin");
    }

    default void setAssetOrigin(String assetOrigin) {
        setValue("assetOrigin", assetOrigin);
    }

    default void setContentType(String contentType) {
        setValue("contentType", contentType);
    }

    default void setMediaType(String mediaType) {
        setValue("mediaType", mediaType);
    }

    default String getContentHash() {
        return (String) getValue("contentHash");
    }

    default void setContentHash(String contentHash) {
        setValue("contentHash", contentHash);
    }

    default String getOriginETag() {
        return (String) getValue("originETag");
    }

    default void setOriginETag(String originETag) {
        setValue("originETag", originETag);
    }

    /**
     * @return the origin's Last-Modified time at UTC, or null
     */
    default OffsetDateTime getOriginLastModified() {
        LocalDateTime lastModified = (LocalDateTime) getValue("originLastModified");
        return lastModified == null ? null : lastModified.atOffset(ZoneOffset.UTC);
    }

    default void setOriginLastModified(LocalDateTime originLastModified) {
        setValue("originLastModified", originLastModified);
    }

    default LocalDateTime getExpiresAt() {
        return (LocalDateTime) getValue("expiresAt");
    }

    default void setExpiresAt(LocalDateTime expiresAt) {
        setValue("expiresAt", expiresAt);
    }

    default void setRevalidatedAt(LocalDateTime revalidatedAt) {
        setValue("revalidatedAt", revalidatedAt);
    }

    /**
     * @return true while an instant revalidation job covers the asset, null if none ever did
     */
    default Boolean isInstant() {
        return (Boolean) getValue("isInstant");
    }

    default void setIsInstant(Boolean isInstant) {
        setValue("isInstant", isInstant);
    }

    /**
     * @return the ids of the revalidation jobs that still have to process the asset
     */
    @SuppressWarnings("unchecked")
    default Set<String> getRevalidationIDs() {
        return (Set<String>) getValue("revalidationIDs");
    }

    default void setRevalidationIDs(Set<String> revalidationIDs) {
        setValue("revalidationIDs", revalidationIDs);
    }
}
