package info.quavilor.common.error;

import info.quavilor.common.typesystem.HealthStatus;
import info.quavilor.rest.error.ServiceUnavailable;

import java.util.SortedSet;
import java.util.stream.Collectors;

/**
 * A critical service is unavailable; the message names the unavailable services.
 */
public class ServiceStatusError extends ServiceUnavailable {

    public ServiceStatusError(SortedSet<HealthStatus> status) {
        super("Unavailable services: " + status.stream().filter(s -> !s.isAvailable()).map(HealthStatus::getName)
                .collect(Collectors.joining(", ")));
    }
}
