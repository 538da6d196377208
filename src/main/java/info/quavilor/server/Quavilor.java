/*
 * Declares a server component's configure hook, with defaults reporting no server info and always
 * available.
 */
package info.quavilor.server;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.IServerInfo;
import info.quavilor.util.QuavilorRegistry;

public interface Quavilor {

    void configure(QuavilorRegistry modules, QuavilorConfiguration configuration);

    default IServerInfo getServerInfo() {
        return null;
    }

    default boolean isAvailable() {
        return true;
    }
}
