/*
 * Records whether one named service is available and converts it to and from a two-member JSON
 * object. Equality, ordering and hashing use only the name, so a sorted or hashed collection keeps
 * at most one entry per service whatever its availability.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonObject;

/**
 * Availability of one service. Ordered and compared by name only.
 */
public class HealthStatus implements Comparable<HealthStatus> {

    private final String name;
    private final boolean available;

    public HealthStatus(String name, boolean available) {
        this.name = name;
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public int compareTo(HealthStatus o) {
        // Plain case-sensitive String order, so "Zeta" sorts before "alpha"; consistent with
        // equals, since both look only at the name.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return name.equals(((HealthStatus) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("available", available);
        return json;
    }

    public static HealthStatus fromJson(JsonObject json) {
        // JsonObject.get returns null for a missing member, so an object lacking "name" or
        // "available" makes this call fail with a NullPointerException.
        return new HealthStatus(json.get("name").getAsString(), json.get("available").getAsBoolean());
    }

    @Override
    public String toString() {
        // For example, "db unavailable".
        return name + (available ? " available" : " unavailable");
    }
}
