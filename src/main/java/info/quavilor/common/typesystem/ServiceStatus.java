/*
 * Holds a set of per-service health reports and answers whether every one, or every essential one,
 * is available. The constructors build the sorted set that both health checks stream over. toJson
 * and fromJson wrap that set in a JSON object under the "serviceStatus" key.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.ServiceStatusSample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@Sample(ServiceStatusSample.class)
public class ServiceStatus {

    private SortedSet<HealthStatus> serviceStatus;

    private boolean preferConsistency;

    private Set<String> notEssential;

    public ServiceStatus(Collection<HealthStatus> healthStatuses) {
        this(healthStatuses, Collections.emptySet());
    }

    public ServiceStatus(Collection<HealthStatus> healthStatuses, Set<String> notEssential) {
        // The TreeSet orders entries by HealthStatus natural ordering, so entries that compare
        // equal collapse into one and the caller's collection is not kept.
        this.serviceStatus = new TreeSet<>(healthStatuses);
        this.notEssential = notEssential;
    }

    public boolean allHealthy() {
        return serviceStatus.stream().allMatch(HealthStatus::isAvailable);
    }


    public boolean criticalHealthy() {
        // Reports whose name is in notEssential are dropped before the check; with the default
        // empty set the result matches allHealthy, and an empty status set yields true.
        return serviceStatus.stream().filter(status -> !notEssential.contains(status.getName())).allMatch(HealthStatus::isAvailable);
    }

    public SortedSet<HealthStatus> getServiceStatus() {
        return serviceStatus;
    }

    public JsonElement toJson() {
        JsonArray statuses = new JsonArray();
        for (HealthStatus healthStatus : getServiceStatus()) {
            statuses.add(healthStatus.toJson());
        }
        JsonObject serviceStatus = new JsonObject();
        serviceStatus.add("serviceStatus", statuses);
        return serviceStatus;
    }

    public static ServiceStatus fromJson(JsonElement jsonObject) {
        JsonArray statuses = jsonObject.getAsJsonObject().getAsJsonArray("serviceStatus");
        List<HealthStatus> serviceStatus = new ArrayList<>(statuses.size());
        for (JsonElement status : statuses) {
            serviceStatus.add(HealthStatus.fromJson(status.getAsJsonObject()));
        }
        // The rebuilt object gets the empty non-essential set, since the JSON carries none, so its
        // criticalHealthy answers like allHealthy.
        return new ServiceStatus(serviceStatus);
    }
}
