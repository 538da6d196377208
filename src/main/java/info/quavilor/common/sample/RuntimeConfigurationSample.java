/*
 * Creates a runtime configuration given only a version built from a random UUID, so each call
 * yields a new version.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Version;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.rest.util.Module;

import java.util.UUID;

public class RuntimeConfigurationSample {

    /**
     * The default configuration.
     */
    public static RuntimeConfiguration createSampleObject(Module module) {
        return new RuntimeConfiguration(new Version(UUID.randomUUID().toString()));
    }
}
