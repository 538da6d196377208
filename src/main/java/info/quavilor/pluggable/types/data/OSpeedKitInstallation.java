/*
 * Exposes one installation's stored entries as read-only string accessors, each reading a fixed
 * key through the inherited getValue and casting the result to String.
 */
package info.quavilor.pluggable.types.data;

/**
 * The configuration and scripts of one Speed Kit installation
 */
public interface OSpeedKitInstallation extends OObject {

    default String getConfig() {
        return (String) getValue("config");
    }

    default String getCustom() {
        return (String) getValue("custom");
    }

    default String getLoader() {
        return (String) getValue("loader");
    }

    /**
     * @return the service worker script
     */
    default String getSw() {
        return (String) getValue("sw");
    }

    /**
     * The version is read as a string, so a value stored under this key as any other type makes
     * the cast throw ClassCastException.
     */
    default String getSwVersion() {
        return (String) getValue("swVersion");
    }

    default String getDynamicFetcher() {
        return (String) getValue("dynamicFetcher");
    }

    default String getDynamicFetcherConfig() {
        return (String) getValue("dynamicFetcherConfig");
    }
}
