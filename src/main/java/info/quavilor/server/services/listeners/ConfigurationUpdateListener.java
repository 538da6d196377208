/*
 * Three-phase configuration change callback: only commit must be implemented, while prepare and
 * post default to doing nothing, and every phase may throw.
 */
package info.quavilor.server.services.listeners;

import info.quavilor.config.RuntimeConfiguration;

public interface ConfigurationUpdateListener {

    default void prepareConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception {
    }

    void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) throws Exception;

    default void postConfigurationUpdate(RuntimeConfiguration oldConfiguration, RuntimeConfiguration newConfiguration) throws Exception {
    }

}
