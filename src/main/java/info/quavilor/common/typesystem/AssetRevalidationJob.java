/*
 * Tracks one revalidation run and builds the queries that page through its marked assets. Each
 * batch query resumes after lastAsset, so setLastAsset must be given the previous batch's final
 * asset before the next createJobQuery call. The progress fields are volatile or atomic, so
 * threads other than the one processing batches can read them. The instant, forceUpdate and
 * verbose flags are read from the filter.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import info.quavilor.pluggable.types.data.OSpeedKitAsset;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A running revalidation: the assets marked with revId are processed in batches ordered by
 * priority (descending) and id. deleteAll deletes them instead; allowDelete lets assets that no
 * client holds be deleted instead of revalidated.
 */
public class AssetRevalidationJob {

    private static final String REVALIDATION_IDS = "revalidationIDs";
    private static final String PRIORITY = "priority";
    private static final String ID = "id";

    private final String revId;
    private final AssetFilter filter;
    private final boolean deleteAll;
    /**
     * Taken when the job object is constructed, not passed in.
     */
    private final Instant startedAt = Instant.now();
    /**
     * Atomic so that concurrent callers of incrementRefreshCount do not lose each other's
     * additions.
     */
    private final AtomicInteger refreshCount = new AtomicInteger();
    /**
     * volatile makes a value set by one thread visible to others without locking; each setter only
     * replaces the value.
     */
    private volatile long assetCount;
    private volatile boolean allowDelete;
    private volatile boolean warned;
    private volatile OSpeedKitAsset lastAsset;

    public AssetRevalidationJob(String revId, AssetFilter filter, long assetCount, boolean deleteAll, boolean allowDelete) {
        this.revId = revId;
        this.filter = filter;
        this.assetCount = assetCount;
        this.deleteAll = deleteAll;
        this.allowDelete = allowDelete;
    }

    /**
     * Selects the assets still marked with this job's revId.
     */
    public String getRevalidationIdQuery() {
        return revalidationIdQuery().toString();
    }

    private JsonObject revalidationIdQuery() {
        JsonObject query = new JsonObject();
        // Built fresh on each call because createJobQuery adds "$or" to the returned object.
        query.addProperty(REVALIDATION_IDS, revId);
        return query;
    }

    /**
     * The marked assets; after a batch has been handed out, only those behind the last asset in
     * the job order (priority descending, missing priorities last, then id).
     */
    public String createJobQuery() {
        JsonObject query = revalidationIdQuery();
        // Read once into a local so the whole query uses a single last asset even if another
        // thread calls setLastAsset meanwhile.
        OSpeedKitAsset last = lastAsset;
        if (last != null) {
            JsonObject idAfter = new JsonObject();
            // Ids are compared as the asset's path string, which is the second sort key within one
            // priority.
            idAfter.addProperty("$gt", last.getAsPath());
            JsonObject samePriority = new JsonObject();
            samePriority.add(ID, idAfter);
            // A priority that is not a Number is treated as missing, so the else branch handles
            // it.
            Object priority = last.getValue(PRIORITY);
            JsonArray or = new JsonArray();
            // For a last asset at priority 5 the query is
            // {"revalidationIDs":revId,"$or":[{"priority":{"$lt":5}},{"priority":null},{"id":{"$gt":path},"priority":5}]},
            // which covers lower priorities, missing priorities and the same priority with a later
            // id.
            if (priority instanceof Number) {
                samePriority.addProperty(PRIORITY, (Number) priority);
                JsonObject lower = new JsonObject();
                lower.addProperty("$lt", (Number) priority);
                JsonObject lowerPriority = new JsonObject();
                lowerPriority.add(PRIORITY, lower);
                or.add(lowerPriority);
                JsonObject noPriority = new JsonObject();
                // Gson stores the Java null as JSON null, which gives {"priority":null}.
                noPriority.add(PRIORITY, null);
                or.add(noPriority);
            } else {
                // Assets without a priority come last, so after such an asset only others without
                // a priority and with a larger id remain.
                samePriority.add(PRIORITY, null);
            }
            or.add(samePriority);
            query.add("$or", or);
        }
        return query.toString();
    }

    public String getRevId() {
        return revId;
    }

    public AssetFilter getFilter() {
        return filter;
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public long getAssetCount() {
        return assetCount;
    }

    public void setAssetCount(long assetCount) {
        this.assetCount = assetCount;
    }

    public int getRefreshCount() {
        return refreshCount.get();
    }

    /**
     * Adds rather than sets, so several callers can each report their own counts.
     */
    public void incrementRefreshCount(int count) {
        refreshCount.addAndGet(count);
    }

    public OSpeedKitAsset getLastAsset() {
        return lastAsset;
    }

    public void setLastAsset(OSpeedKitAsset lastAsset) {
        this.lastAsset = lastAsset;
    }

    public boolean isDeleteAll() {
        return deleteAll;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean isWarned() {
        return warned;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }

    public boolean isInstant() {
        return filter.isInstant();
    }

    public boolean isForceUpdate() {
        return filter.isForceUpdate();
    }

    public boolean isVerbose() {
        return filter.isVerbose();
    }
}
