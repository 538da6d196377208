/*
 * Snapshots a revalidation job into an immutable status and converts it to and from JSON. The
 * Running, Finished and Error factories copy the job's counters, filter and start time when they
 * are called, so a status does not follow later job progress. toJson and fromJson round-trip every
 * field, and the error keeps only its status code and message.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.AssetRevalidationStatusSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.rest.error.RestException;

import java.time.Instant;

/**
 * The published state of a revalidation job, shared between the nodes.
 */
@Sample(AssetRevalidationStatusSample.class)
public class AssetRevalidationStatus {

    public enum State {
        RUNNING, FINISHED, ERROR
    }

    private final State state;
    private final int refreshedCount;
    private final long assetCount;
    private final AssetFilter assetFilter;
    private final RestException restException;
    private final Instant startedAt;

    public AssetRevalidationStatus(State state, int refreshedCount, long assetCount, AssetFilter assetFilter,
                                   RestException restException, Instant startedAt) {
        this.state = state;
        this.refreshedCount = refreshedCount;
        this.assetCount = assetCount;
        this.assetFilter = assetFilter;
        this.restException = restException;
        this.startedAt = startedAt;
    }

    public static AssetRevalidationStatus Running(AssetRevalidationJob job) {
        return of(State.RUNNING, null, job);
    }

    public static AssetRevalidationStatus Finished(AssetRevalidationJob job) {
        return of(State.FINISHED, null, job);
    }

    public static AssetRevalidationStatus Error(RestException error, AssetRevalidationJob job) {
        return of(State.ERROR, error, job);
    }

    /**
     * Reads refreshCount and assetCount one after the other, so under concurrent updates the two
     * values may come from slightly different moments.
     */
    private static AssetRevalidationStatus of(State state, RestException error, AssetRevalidationJob job) {
        return new AssetRevalidationStatus(state, job.getRefreshCount(), job.getAssetCount(), job.getFilter(), error, job.getStartedAt());
    }

    public State getState() {
        return state;
    }

    public int getRefreshedCount() {
        return refreshedCount;
    }

    /**
     * -1 while the assets are still being marked.
     */
    public long getAssetCount() {
        return assetCount;
    }

    public AssetFilter getAssetFilter() {
        return assetFilter;
    }

    /**
     * The error of an ERROR status, else null.
     */
    public RestException getRestException() {
        return restException;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    /**
     * {"state":"RUNNING","refreshedCount":0,"assetCount":-1,"filter":{..},"startedAt":"..."} plus
     * "error":{"status":400,"message":".."} for errors.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("state", state.name());
        json.addProperty("refreshedCount", refreshedCount);
        json.addProperty("assetCount", assetCount);
        // assetFilter must not be null here, because its toJson is called unconditionally.
        json.add("filter", assetFilter.toJson());
        // Instant.toString writes ISO-8601 in UTC, the form Instant.parse reads back in fromJson.
        json.addProperty("startedAt", startedAt.toString());
        // error is written only when present, and fromJson uses its presence to decide whether to
        // rebuild one.
        if (restException != null) {
            JsonObject error = new JsonObject();
            error.addProperty("status", restException.getStatusCode());
            // A null message becomes JSON null through addProperty.
            error.addProperty("message", restException.getMessage());
            json.add("error", error);
        }
        return json;
    }

    /**
     * The error is rebuilt with its status and message only.
     */
    public static AssetRevalidationStatus fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        RestException error = null;
        // Any RestException subclass or cause is lost, and only a plain RestException is
        // recreated.
        if (object.has("error")) {
            JsonObject e = object.getAsJsonObject("error");
            JsonElement message = e.get("message");
            // Both a missing and a JSON null message read back as null, matching what toJson
            // writes for a null message.
            error = new RestException(e.get("status").getAsInt(), message == null || message.isJsonNull() ? null : message.getAsString());
        }
        // Every member except error is required: a missing one makes get return null and the getAs
        // call fail. An unknown state name throws IllegalArgumentException from valueOf.
        return new AssetRevalidationStatus(State.valueOf(object.get("state").getAsString()),
                object.get("refreshedCount").getAsInt(), object.get("assetCount").getAsLong(),
                AssetFilter.fromJson(object.get("filter")), error, Instant.parse(object.get("startedAt").getAsString()));
    }
}
