/*
 * Keeps asset metadata records in step with storage results and marks assets for instant
 * revalidation. Changes to a single asset use an optimistic pattern: each update or delete targets
 * the asset's versioned ref, and on ObjectOutOfDate the asset is reloaded and the same step is
 * tried again. handleInstantDirectStream picks insert, update, delete or id clearing from a
 * storage result, then reports a write for assets that were instant. markAssets and
 * unmarkAllAssets tag and untag assets in bulk with conditional updates.
 * prepareInstantRevalidation invalidates the surrogate keys of the marked instant assets. The
 * instantJobs map is filled by a subscription made in doStart, and isInstantAsset and
 * getRunningInstantJobs read it.
 */
package info.quavilor.server.services;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.AssetFilter;
import info.quavilor.common.typesystem.AssetRevalidationJob;
import info.quavilor.common.typesystem.AssetRevalidationStatus;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UpdateOperator;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.ConditionalUpdate;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBType;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.QuavilorClassField;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetHash;
import info.quavilor.server.asset.AssetStorageStreamResult;
import info.quavilor.server.asset.AssetURI;
import info.quavilor.util.BatchedIterator;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetInstantService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(AssetInstantService.class);
    /**
     * Passed to batchStream in prepareInstantRevalidation to set how many object refs go into each
     * invalidateKeys call.
     */
    private static final int BATCH_SIZE = 256;
    private final StateService stateService;
    private final CRUD crud;
    private final FileCRUD fileCRUD;
    private final ConditionalUpdate conditionalUpdate;
    private final AdhocQuerys queries;
    private final InvalidationService invalidationService;
    private final ConverterService converterService;
    private final CachingService cachingService;
    private final Schema schema;
    private final AssetService assetService;

    /**
     * Job statuses keyed by string, written only through assetService.updateStatusMap from the
     * doStart subscription. The map stays empty until doStart runs, so isInstantAsset returns
     * false before then.
     */
    private volatile Map<String, AssetRevalidationStatus> instantJobs = new ConcurrentHashMap<>();

    @Inject
    public AssetInstantService(StateService stateService, CRUD crud, FileCRUD fileCRUD, ConditionalUpdate conditionalUpdate,
                               AdhocQuerys queries, InvalidationService invalidationService, ConverterService converterService,
                               CachingService cachingService, Schema schema, AssetService assetService) {
        this.stateService = stateService;
        this.crud = crud;
        this.fileCRUD = fileCRUD;
        this.conditionalUpdate = conditionalUpdate;
        this.queries = queries;
        this.invalidationService = invalidationService;
        this.converterService = converterService;
        this.cachingService = cachingService;
        this.schema = schema;
        this.assetService = assetService;
    }

    @Override
    protected void doStart() {
        stateService.subscribeOnRevalidationJobUpdate(status -> {
            assetService.updateStatusMap(instantJobs, status, true);
        });

    }

    /**
     * Turns ObjectNotFound into null and wraps any other RestException unchecked. Callers treat
     * null as "no record", and hasNoRevId maps it to true.
     */
    private OSpeedKitAsset loadDBAsset(ObjectRef ref) {
        try {
            return (OSpeedKitAsset) crud.load(ref, UserInfo.ROOT);
        } catch (ObjectNotFound objectNotFound) {
            return null;
        } catch (RestException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null asset, a null id set and an empty id set all count as "no revalidation ids", so
     * callers skip the write.
     */
    private boolean hasNoRevId(OSpeedKitAsset asset) {
        if (asset == null) {
            return true;
        }
        Set<String> revIds = asset.getRevalidationIDs();
        return revIds == null || revIds.isEmpty();
    }

    /**
     * Deletes the stored file before the metadata record. An asset without revalidation ids, or a
     * null asset, is never deleted.
     */
    public void optimisticDeleteAsset(OSpeedKitAsset asset) {
        if (hasNoRevId(asset)) { // assumes not found or no revalidation -> no delete
            return;
        }
        try {
            fileCRUD.delete(AssetHash.create(asset.getRef()).toFileRef(), UserInfo.ROOT);
            crud.delete(asset.getVersionedRef(), UserInfo.ROOT);
        } catch (ObjectOutOfDate objectOutOfDate) {
            // The retry reloads the current version and recurses. It stops once the delete
            // succeeds, or once the reloaded asset is null or has no ids left.
            optimisticDeleteAsset(loadDBAsset(asset.getRef()));
        } catch (PermissionDenied permissionDenied) {
            throw new RuntimeException(permissionDenied);
        } catch (Exception e) {
            // Failures other than a version conflict or PermissionDenied are only logged, so the
            // caller carries on.
            LOG.info("Unable to delete Speed Kit Asset {}", asset.getURL(), e);
        }
    }

    /**
     * The asset is loaded once, before any change. The instant check below therefore uses its
     * state from before this call.
     */
    public void handleInstantDirectStream(AssetStorageStreamResult storageResult, AssetURI assetURI) {
        boolean wasInstant = false;
        OSpeedKitAsset asset = loadDBAsset(assetURI.toObjectRef());
        OSpeedKitAsset updatedAsset = null;
        if (storageResult.isNotFound()) {
            optimisticDeleteAsset(asset);
        } else if (storageResult.isWritten()) {
            updatedAsset = optimisticUpdateMetadata(storageResult, asset);
        } else if (storageResult.isCanceled() && !storageResult.hasError()) {
            // A canceled stream with an error leaves the record unchanged.
            optimisticUpdateMetadata(asset); // clear instant/revalidation ids
        }
        // A missing asset or a null isInstant flag counts as not instant.
        wasInstant = asset == null || asset.isInstant() == null ? false : asset.isInstant();
        if (wasInstant && (storageResult.isWritten() || storageResult.isNotFound())) {
            LOG.info("Direct stream asset and report write: {}", assetURI.getURL());
            cachingService.reportWrite(assetURI.getBloomFilterKey(), assetURI.getSurrogateKey());
            // updatedAsset is set only on the written path. A not-found result on an instant asset
            // reports the write but makes no revalidation call.
            if (updatedAsset != null) {
                assetService.callRevalidatedNodeModule(List.of(updatedAsset));
            }
        }
    }

    public OSpeedKitAsset optimisticUpdateMetadata(OSpeedKitAsset asset) {
        return optimisticUpdateMetadata(null, asset);
    }

    /**
     * With no record but a storage result, a new record is built and handed to
     * asyncInsertDBObject, then returned at once. With both arguments null, hasNoRevId returns
     * true and null is returned.
     */
    public OSpeedKitAsset optimisticUpdateMetadata(AssetStorageStreamResult storageResult, OSpeedKitAsset asset) {
        if (asset == null && storageResult != null) { // insert asset if storage stream available
            OSpeedKitAsset newAsset = assetService.createDBMetadata(storageResult, null);
            assetService.asyncInsertDBObject(newAsset);
            return newAsset;
        }
        if (hasNoRevId(asset)) { // no update if no revId or no revId in DB
            return asset;
        }
        // The storage result may be null here, as it is when called from the one-argument
        // overload.
        OSpeedKitAsset updatedAsset = assetService.createDBMetadata(storageResult, asset);
        try {
            return (OSpeedKitAsset) crud.update(asset.getVersionedRef(), updatedAsset, UserInfo.ROOT);
        } catch (ObjectOutOfDate objectOutOfDate) {
            // If the reloaded asset is null and a storage result is present, this retry falls into
            // the insert branch above.
            return optimisticUpdateMetadata(storageResult, loadDBAsset(asset.getRef()));
        } catch (PermissionDenied | ObjectExists e) {
            throw new RuntimeException(e); // should not happen
        } catch (Exception e) {
            LOG.info("Unable to update Speed Kit Asset {}", asset.getURL(), e);
            // On other failures the unchanged input asset is returned, so callers cannot tell
            // success from failure by the return value.
            return asset;
        }
    }

    private boolean hasRunningInstantJobs() {
        return instantJobs.values()
                .stream()
                .anyMatch(status -> AssetRevalidationStatus.State.RUNNING.equals(status.getState()));
    }

    /**
     * Skips the database entirely when no job is RUNNING. Otherwise the asset counts as instant
     * only if exactly one record matches both its id and isInstant true.
     */
    public boolean isInstantAsset(AssetHash assetHash) {
        if (!hasRunningInstantJobs()) {
            return false;
        }
        String id = assetHash.toObjectRef().getAsPath();
        String query = String.format("{ id: \"%s\", %s: true }", id, "isInstant");
        try {
            return 1 == this.queries.count(Bucket.SPEED_KIT_ASSET, query, 100, UserInfo.ROOT);
        } catch (Exception e) {
            LOG.warn("Unable to check for instant asset {}", assetHash.getKeyName(), e);
            // A failed count answers true, so the caller takes the instant path.
            return true; // maybe rev Id present meaning instant, we better do a instant check
        }
    }

    /**
     * Matches every asset whose revalidationIDs holds revId and sets the whole field to null. Any
     * other ids on those assets are dropped as well.
     */
    public void unmarkAllAssets(String revId) {
        String fieldName = "revalidationIDs";
        UpdateOperation removeRevId = new UpdateOperation(UpdateOperator.SET, fieldName, new QuavilorClassField(fieldName, 1, DBType.STRING), null);
        Update update;
        try {
            update = new Update(removeRevId);
        } catch (MultipleUpdateOperationsForbidden e) {
            throw new RuntimeException(e);
        }
        // The id is placed into the query unescaped, inside double quotes.
        String query = String.format("{ %s: \"%s\" }", "revalidationIDs", revId);
        try {
            conditionalUpdate.conditionalUpdate(Bucket.SPEED_KIT_ASSET,
                    query,
                    update,
                    UserInfo.ROOT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds revalidationId to the revalidationIDs set and, when isInstant is true, also sets
     * isInstant to true, on every asset matched by filterQuery. It returns the long that
     * conditionalUpdate reports.
     */
    public long markAssets(String revalidationId, boolean isInstant, String filterQuery) throws QueryNotSupported {
        String revIdFieldName = "revalidationIDs";
        String instantFieldName = "isInstant";
        DBClassField revIdField;
        DBClassField instantField;
        try {
            // Field definitions are read from the schema on each call, and any lookup failure is
            // rethrown unchecked.
            revIdField = schema.get(Bucket.SPEED_KIT_ASSET).asClass().getField(revIdFieldName);
            instantField = schema.get(Bucket.SPEED_KIT_ASSET).asClass().getField(instantFieldName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            // Set.of rejects a null element, so a null revalidationId throws here.
            Update update = new Update(new UpdateOperation(UpdateOperator.ADD, revIdFieldName, revIdField, Set.of(revalidationId)));
            if (isInstant) {
                update.addOperation(new UpdateOperation(UpdateOperator.SET, instantFieldName, instantField, true));
            }
            return conditionalUpdate.conditionalUpdate(Bucket.SPEED_KIT_ASSET,
                    filterQuery,
                    update,
                    UserInfo.ROOT);
        } catch (QueryNotSupported queryNotSupported) {
            LOG.warn("Query not supported", queryNotSupported);
            // QueryNotSupported is logged and rethrown so the caller can reject the filter. The
            // other checked errors are wrapped.
            throw queryNotSupported;
        } catch (MultipleUpdateOperationsForbidden | BadRequest e) {
            throw new RuntimeException(e);
        }
    }

    public void prepareInstantRevalidation(AssetRevalidationJob job) {
        Stream<ObjectRef> refs;
        try {
            String fieldRevalidation = "revalidationIDs";
            String fieldInstant = "isInstant";
            String query = String.format("{ %s: \"%s\", %s: true }", fieldRevalidation, job.getRevId(), fieldInstant);
            LOG.info("{} purge assets for {}", job.isDeleteAll() ? "Hard" : "Soft", query);
            // Collects the ids of all assets carrying this job's revalidation id with isInstant
            // true.
            refs = queries.queryIds(Bucket.SPEED_KIT_ASSET,
                    query,
                    0, -1, null, -1, -1, UserInfo.ROOT);
        } catch (QueryNotSupported queryNotSupported) {
            throw new RuntimeException("Query not supported", queryNotSupported);
        }
        BatchedIterator.batchStream(refs, BATCH_SIZE)
                .forEach(objectRefs -> {
                    List<String> surrogateKeys = objectRefs.stream()
                            .map(AssetHash::create)
                            .map(AssetHash::getSurrogateKey)
                            .collect(Collectors.toList());
                    // The second argument is the negation of deleteAll, so a soft purge passes
                    // true and a hard purge passes false.
                    this.invalidationService.invalidateKeys(surrogateKeys, !job.isDeleteAll());
                    LOG.info("Invalidated {} keys for instant revalidation {}", objectRefs.size(), job.getRevId());
                });
        // The bloom filter is invalidated once, after every batch has been sent.
        cachingService.invalidateBloomFilter();
    }

    /**
     * Returns a new list with one entry per RUNNING job, pairing its start time in epoch
     * milliseconds with its asset filter.
     */
    public List<Map.Entry<Long, AssetFilter>> getRunningInstantJobs() {
        return instantJobs.values()
                .stream()
                .filter(o -> o.getState().equals(AssetRevalidationStatus.State.RUNNING))
                .map(o -> new AbstractMap.SimpleEntry<>(o.getStartedAt().toEpochMilli(), o.getAssetFilter()))
                .collect(Collectors.toList());
    }

}
