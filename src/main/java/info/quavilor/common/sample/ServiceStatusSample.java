/*
 * Example status of three services in which node is reported unavailable, so that both
 * availability values appear.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.HealthStatus;
import info.quavilor.common.typesystem.ServiceStatus;
import info.quavilor.rest.util.Module;

import java.util.Arrays;

public class ServiceStatusSample {

    public static ServiceStatus createSampleObject(Module module) {
        return new ServiceStatus(Arrays.asList(new HealthStatus("mongo", true), new HealthStatus("state", true),
                new HealthStatus("node", false)));
    }
}
