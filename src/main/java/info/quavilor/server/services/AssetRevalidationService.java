/*
 * Runs asset revalidation jobs over the SPEED_KIT_ASSET bucket: a job first marks matching assets,
 * then reads them sorted by priority and id in batches of 100 on the Jetty pool, and each asset
 * ends up deleted, invalidated, unmarked or skipped. Job statuses live in a concurrent map keyed
 * by job id, which this class writes only through the state service subscription made in doStart,
 * while every status change is sent out as JSON through the same state service. handleResults is
 * the shared sink that applies per-asset decisions and reports bloom filter and surrogate keys to
 * the caching service. A separate clean-up path deletes assets the bloom filter does not know.
 */
package info.quavilor.server.services;

import static info.quavilor.common.typesystem.AssetRevalidationStatus.Error;
import static info.quavilor.common.typesystem.AssetRevalidationStatus.Finished;
import static info.quavilor.common.typesystem.AssetRevalidationStatus.Running;
import static info.quavilor.server.asset.AssetRevalidationResult.Delete;
import static info.quavilor.server.asset.AssetRevalidationResult.Invalidate;
import static info.quavilor.server.asset.AssetRevalidationResult.Skip;
import static info.quavilor.server.asset.AssetRevalidationResult.Unmark;

import com.google.gson.JsonElement;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.AssetFilter;
import info.quavilor.common.typesystem.AssetRevalidationJob;
import info.quavilor.common.typesystem.AssetRevalidationStatus;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OSpeedKitAsset;
import info.quavilor.rest.Request;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.asset.AssetClient;
import info.quavilor.server.asset.AssetRevalidationResult;
import info.quavilor.server.asset.AssetRevalidationResults;
import info.quavilor.server.asset.AssetRevalidationTask;
import info.quavilor.server.asset.AssetURI;
import info.quavilor.util.BatchedIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetRevalidationService extends Service {

  /**
   * Describes a Map of job id to status so publishStatus can convert a single-entry map into JSON.
   */
  public final static EntityType<Map<String, AssetRevalidationStatus>> REVALIDATION_STATUS_TYPE = new EntityType<>(
      Map.class, String.class, AssetRevalidationStatus.class
  );

  private static final Logger LOG = LoggerFactory.getLogger(AssetRevalidationService.class);
  private static final int BATCH_SIZE = 100;
  /**
   * Expands to "{ priority: -1, id: 1 }": highest priority first, with ascending id as a
   * tie-breaker so the order across batches is deterministic.
   */
  private static final String QUERY_SORT = String.format("{ %s: -1, id: 1 }", "priority");
  private final NotificationService notificationService;
  private final CachingService cachingService;
  private final AssetClient revalidationClient;
  /**
   * Handed out as-is by getRevalidationStatus(), so callers see a live view rather than a
   * snapshot.
   */
  private final Map<String, AssetRevalidationStatus> revalidationJobs = new ConcurrentHashMap<>();
  private final QueuedThreadPool pool;

  private final AdhocQuerys queries;
  private final StateService stateService;
  private final ConverterService converterService;
  private final AssetInstantService instantService;
  private final AssetService assetService;
  private final RateLimitingService rls;

  /**
   * Holds 300 until the first configuration commit; volatile so request threads see updates
   * without locking.
   */
  private volatile int revalidationRateLimit = 300;
  /**
   * Defaults to 0.0 until configured, so before that any error on a non-empty job makes finishJob
   * report an Error status.
   */
  private volatile double jobFailRate;

  @Inject
  public AssetRevalidationService(
      NotificationService notificationService,
      AssetService assetService,
      CachingService cachingService,
      QueuedThreadPool pool,
      AdhocQuerys queries,
      StateService stateService,
      ConverterService converterService,
      AssetInstantService instantService,
      RateLimitingService rls
  ) {
    // The client is fetched once here; later changes inside assetService are not picked up.
    this.revalidationClient = assetService.getRevalidationClient();
    this.notificationService = notificationService;
    this.assetService = assetService;
    this.cachingService = cachingService;
    this.pool = pool;
    this.queries = queries;
    this.stateService = stateService;
    this.converterService = converterService;
    this.instantService = instantService;
    this.rls = rls;
  }

  @Override
  protected void doStart() {
    stateService.subscribeOnRevalidationJobUpdate(status -> assetService.updateStatusMap(revalidationJobs, status, false));
  }

  @Override
  public void commitConfigurationUpdate(RuntimeConfiguration configuration) {
    this.revalidationRateLimit = configuration.getSpeedKit().getRevalidationRateLimit();
    this.jobFailRate = configuration.getSpeedKit().getJobFailRate();
  }

  /**
   * Returns null for an id that the subscription has never reported.
   */
  public AssetRevalidationStatus getRevalidationStatus(String id) {
    return revalidationJobs.get(id);
  }

  public Map<String, AssetRevalidationStatus> getRevalidationStatus() {
    return revalidationJobs;
  }

  /**
   * The query runs on the calling thread, so QueryNotSupported reaches the caller, but the stream
   * is consumed asynchronously in batches of 1000 and later failures are only logged.
   */
  public void cleanAssets(String query) throws QueryNotSupported {
    Stream<OObject> queryStream = queries.query(Bucket.SPEED_KIT_ASSET, query,
        0, -1, null, -1, 1000, UserInfo.ROOT);

    CompletableFuture.runAsync(
        () -> BatchedIterator.batchStream(queryStream, 1000).forEach(this::cleanAssetBatch), pool
    ).exceptionally(e -> {
      LOG.error("Error during clean up", e);
      return null;
    });
  }

  /**
   * The counter key is per client IP, e.g. "<ip>/asset/revalidate"; with the default limit of 300,
   * a returned count of 299 passes and 300 throws.
   */
  public void checkRateLimit(Request request) throws PermissionDenied {
    long count = this.rls.limit(this.rls.getIP(request) + "/asset/revalidate");

    if (count >= this.revalidationRateLimit) {
      throw new PermissionDenied("Too many revalidation requests.");
    }
  }

  private void cleanAssetBatch(List<OObject> entries) {
    // isKnown returns one flag per key in input order, which is why the flags are read back by
    // index below.
    List<Boolean> knownEntries = cachingService.getBloomFilter().isKnown(
        entries.stream()
        .map(entry -> AssetURI.create(entry).getBloomFilterKey())
        .collect(Collectors.toList())
    );

    var results = new AssetRevalidationResults();

    IntStream.range(0, entries.size())
        .filter(i -> !knownEntries.get(i))
        .forEach(i -> {
          final var entry = (OSpeedKitAsset) entries.get(i);
          // Assets the bloom filter does not know are tagged with the revalidation id CLEAN-UP and
          // queued for deletion; known ones are left untouched.
          entry.setRevalidationIDs(Set.of("CLEAN-UP"));

          results.add(AssetRevalidationResult.Delete(entry));
        });

    LOG.info("Clean Up: Found {} unused assets", results.size());

    handleResults(results);
  }

  private Stream<OObject> execAssetQuery(String queryString) {
    try {
      return queries.query(Bucket.SPEED_KIT_ASSET, queryString, 0, -1, QUERY_SORT, -1, BATCH_SIZE, UserInfo.ROOT);
    } catch (QueryNotSupported queryNotSupported) {
      // Turns the checked exception into an unchecked one so the method can be called from stream
      // lambdas and async tasks.
      throw new RuntimeException("Query not supported");
    }
  }

  /**
   * Marks the matching assets, stores their count on the job and republishes Running so the total
   * becomes visible; instant jobs then get extra preparation.
   */
  private void prepareJob(AssetRevalidationJob job) {
    final var filterQuery = job.getFilter().createQueryString();
    LOG.info("Got revalidation for request {} with {}", job.getRevId(), filterQuery);

    long assetCount;

    try {
      assetCount = instantService.markAssets(job.getRevId(), job.isInstant(), filterQuery);

      LOG.info("Marked {} for revalidation job {}", assetCount, job.getRevId());
    } catch (QueryNotSupported queryNotSupported) {
      // Wrapped in CompletionException so it escapes the runAsync lambda and lands in
      // revalidateAsync's exceptionally handler.
      throw new CompletionException(queryNotSupported);
    }

    job.setAssetCount(assetCount);
    publishStatus(job, Running(job));

    if (job.isInstant()) {
      instantService.prepareInstantRevalidation(job);
    }
  }

  public String revalidateAsync(AssetFilter filter) {
    final var purge = filter.getPurge();

    final var revId = UUID.randomUUID().toString();
    // The asset count is -1 until prepareJob sets it. For purge null the last two arguments are
    // (false, true), for true (true, false), and for false (false, false).
    final var job = new AssetRevalidationJob(
        revId, filter, -1,  purge != null && purge, purge == null
    );

    // Published before any work starts so the returned id has a status at once.
    publishStatus(job, Running(job));

    // Prepare, revalidate and finish run in sequence on one pool thread; an exception in any step
    // skips the remaining ones.
    CompletableFuture.runAsync(
        () -> {
          prepareJob(job);

          startRevalidationJob(job);

          finishJob(job);
        }, pool)
        .exceptionally(e -> {
          // Any failure from the three steps is published as an Error status carrying the
          // converted exception.
          publishStatus(job, Error(RestException.of(e), job));

          LOG.error("Unable to revalidate job {} {}", revId, job.getFilter().createQueryString(), e);
          return null;
        })
        .thenAccept(e -> {
          if (job.isInstant()) {
            cachingService.invalidateBloomFilter();
          }
        });

    return revId;
  }

  /**
   * Counts the assets that still match the job's revalidation-id query; finishJob treats these as
   * failed.
   */
  private long getErrorCount(String query) {
    try {
      return queries.count(Bucket.SPEED_KIT_ASSET, query, -1, UserInfo.ROOT);
    } catch (QueryNotSupported queryNotSupported) {
      throw new RuntimeException(queryNotSupported);
    }
  }

  private void finishJob(AssetRevalidationJob job) {
    final var query = job.getRevalidationIdQuery();
    final var assetCount = job.getAssetCount();
    // The zero guard avoids a division by zero. Example: 5 leftovers of 200 assets give 0.025,
    // which is Finished at a fail rate of 0.05 but Error at the default 0.0.
    final var errorCount = assetCount == 0 ? 0 : getErrorCount(query);
    final var failRate = assetCount == 0 ? 0 : (double) errorCount / job.getAssetCount();

    if (failRate > this.jobFailRate) {
      final var errorMsg = "Finished job " + job.getRevId() + " with high fail rate: " + errorCount + " of " +
          job.getAssetCount() + " requests failed.";

      if (job.isVerbose()) {
        notificationService.warn("High Fail Rate", errorMsg);
      }

      LOG.info(errorMsg);
      publishStatus(job, Error(new BadRequest(errorMsg), job));
    } else {
      LOG.info("Finished job {}. {} of {} assets have been revalidated. {} have been failed.",
        job.getRevId(), job.getRefreshCount(), job.getAssetCount(), errorCount);

      try {
        // Deletes the leftover failed assets in batches of 100; a failure here is only logged and
        // the job is still published as Finished.
        BatchedIterator.batchStream(
          execAssetQuery(query), BATCH_SIZE
        ).forEach(this::storageDelete);
      } catch (Exception e) {
        LOG.warn("Unable to delete failed assets", e);
      }
      publishStatus(job, Finished(job));
    }
  }

  public void cancelRevalidationJob(String revId) {
    // Unmarking runs even when no status is known for the id.
    instantService.unmarkAllAssets(revId);

    final var status = revalidationJobs.get(revId);

    if (status != null) {
      // Keeps the counts, filter, exception and start time but forces the state to FINISHED; the
      // bloom filter is invalidated only when a status existed.
      AssetRevalidationStatus newStatus =
          new AssetRevalidationStatus(
              AssetRevalidationStatus.State.FINISHED,
              status.getRefreshedCount(),
              status.getAssetCount(),
              status.getAssetFilter(),
              status.getRestException(),
              status.getStartedAt()
          );
      publishStatus(revId, newStatus);

      cachingService.invalidateBloomFilter();
    }
  }

  private void startRevalidationJob(AssetRevalidationJob job) {
    // revalidateBatch catches its own exceptions, so what reaches recoverFailedJob comes mostly
    // from the query or its cursor.
    try {
      BatchedIterator.batchStream(
          execAssetQuery(job.createJobQuery()),
          BATCH_SIZE
      ).forEach(batch -> revalidateBatch(batch, job));
    } catch (Exception e) {
      recoverFailedJob(e, job);
    }
  }

  private void revalidateBatch(List<OObject> batch, AssetRevalidationJob job) {
    LOG.info("Starting new batch for {}. {} of {} assets have been revalidated",
        job.getRevId(), job.getRefreshCount(), job.getAssetCount());

    // The last asset and the refresh count are updated before processing, so the count reflects
    // attempted assets, not successful ones.
    job.setLastAsset((OSpeedKitAsset) batch.get(batch.size() - 1));

    job.incrementRefreshCount(batch.size());

    try {
      // Non-instant delete-all jobs drop the whole batch from storage without fetching anything.
      if (job.isDeleteAll() && !job.isInstant()) {
        storageDelete(batch);
      } else {
        // join() blocks, so a batch's fetches and result handling finish before the next batch is
        // read; the results may switch deletion off for later batches.
        final var results = revalidate(batch, job.isAllowDelete(), job.isForceUpdate()).join();
        job.setAllowDelete(results.allowDelete());

        // Warns at most once per job, and only for verbose jobs.
        if (job.isVerbose() && !job.isWarned() && results.manyErrors()) {
          notificationService.warn("Asset Revalidation Error", "Unable to revalidate asset batch for " + job.getRevId());
          job.setWarned(true);
          LOG.info("Unable to revalidate asset batch for request {}", job.getRevId());
        }
      }
    } catch (Exception e) {
      // A failing batch is logged and skipped; the job goes on with the next batch.
      LOG.info("Error in revalidation batch for request {}", job.getRevId(), e);
    }

    publishStatus(job, Running(job));
  }

  // Restarts the job when the database cursor got lost, otherwise fails the job
  private void recoverFailedJob(Exception e, AssetRevalidationJob job) {
    // Matched by class name so this class needs no compile-time dependency on the MongoDB driver;
    // the retry reruns the job query from scratch.
    if ("com.mongodb.MongoCursorNotFoundException".equals(e.getClass().getName())) {
      LOG.info("Retry revalidation for {} starting from {}", job.getRevId(), job.getLastAsset(), e);

      startRevalidationJob(job);
    } else {
      if (job.isVerbose()) {
        notificationService.error("Asset Revalidation Error", "Unable to revalidate asset batches for " + job.getRevId());
      }

      LOG.warn("Unable to revalidate job {} with current refresh count {}", job.getRevId(), job.getRefreshCount(), e);
      // Rethrown so revalidateAsync publishes an Error status.
      throw new CompletionException(e);
    }
  }

  private void publishStatus(AssetRevalidationJob job, AssetRevalidationStatus status) {
    publishStatus(job.getRevId(), status);
  }

  private void publishStatus(String revId, AssetRevalidationStatus status) {
    // Every status goes out as a single-entry map {revId: status}.
    final var json = converterService.toRepresentation(
      REVALIDATION_STATUS_TYPE, JsonElement.class, Map.of(revId, status)
    );

    try {
      LOG.debug("publish job status: {}", json.toString());
      // Publish failures are logged and swallowed so job progress is not interrupted; conversion
      // errors above are not caught.
      stateService.publishRevalidationStatus(json.toString());
    } catch (Exception e) {
      LOG.warn("Unable to publish revalidation status", e);
    }
  }

  private CompletableFuture<AssetRevalidationResults> revalidate(List<OObject> entries, boolean allowStorageDelete, boolean forceUpdate) {
    final var paths = new ArrayList<String>(entries.size());
    final var tasks = new ArrayList<AssetRevalidationTask>(entries.size());

    // Only assets with a non-empty set of revalidation ids become tasks; paths and tasks grow
    // together, so index i refers to the same asset in both.
    entries.stream()
        .map(e -> (OSpeedKitAsset) e)
        .filter(a -> a.getRevalidationIDs() != null && !a.getRevalidationIDs().isEmpty())
        .forEach(a -> {
          final var task = AssetRevalidationTask.create(a, forceUpdate);
          paths.add(task.getUri().getBloomFilterKey());
          tasks.add(task);
        });

    List<Boolean> knownEntries = null;

    // The bloom filter is queried only when deletion is allowed; otherwise knownEntries stays null
    // and is never read, because the && below short-circuits.
    if (allowStorageDelete) {
      knownEntries = cachingService.getBloomFilter().isKnown(paths);
    }

    final var results = new AssetRevalidationResults(allowStorageDelete);

    for (int i = 0; i < tasks.size(); i++) {
      final var task = tasks.get(i);

      // Example: with deletion allowed, an asset the bloom filter does not know is deleted without
      // a fetch, and a known one is revalidated.
      boolean deleteEntry = allowStorageDelete && !knownEntries.get(i);

      if (deleteEntry) {
        results.add(Delete(task.getAsset()));
      } else {
        results.addCompletableFuture(revalidateAsset(task, results.allowDelete()));
      }
    }

    // all() completes once every queued future has, and the whole batch is then applied in one
    // handleResults call.
    return results.all().thenApply(r -> {
      handleResults(r);

      return r;
    });
  }

  private void storageDelete(List<OObject> entries) {
    final var results = new AssetRevalidationResults();
    entries.forEach(e -> results.add(Delete((OSpeedKitAsset) e)));

    handleResults(results);
  }

  private void handleResults(AssetRevalidationResults results) {
    final List<String> bloomFilterKeys = new ArrayList<>();
    final List<String> surrogateKeys = new ArrayList<>();
    final List<OSpeedKitAsset> outdatedAssets = new ArrayList<>();

    // Deletes go through instantService; invalidated assets get new metadata and are collected for
    // the node module, while unmarked ones only get the metadata update.
    results.stream().forEach(r -> {
      final var assetURI = AssetURI.create(r.getAsset());

      if (r.shouldDelete()) {
        instantService.optimisticDeleteAsset(r.getAsset());
      }

      if (r.shouldInvalidate()) {
        final OSpeedKitAsset updatedAsset = instantService.optimisticUpdateMetadata(
          r.getStorageStreamResult(),
          r.getAsset()
        );

        outdatedAssets.add(updatedAsset);
      } else if (r.shouldUnmark()) {
        instantService.optimisticUpdateMetadata(
          r.getStorageStreamResult(),
          r.getAsset()
        );
      }

      // Only deleted or invalidated assets need purging, so only their keys are collected.
      if (r.shouldInvalidate() || r.shouldDelete()) {
        bloomFilterKeys.add(assetURI.getBloomFilterKey());
        surrogateKeys.add(assetURI.getSurrogateKey());

        LOG.debug("Purge resource {}: {}", assetURI.getURL(), r.toString());
      }
    });

    // Called once per batch, even when both key lists are empty.
    cachingService.reportWrites(bloomFilterKeys, surrogateKeys);
    assetService.callRevalidatedNodeModule(outdatedAssets);
  }

  private void logRevalidationError(OSpeedKitAsset asset, Throwable error) {
    final var url = asset.getURL();

    // Expected BadRequest failures log at info level with the message and cause; anything else
    // logs at warn level with the full stack trace.
    if (error instanceof BadRequest) {
      LOG.info("Unable to revalidate asset resource ({}): {}", url, error.getMessage(), error.getCause());
    } else {
      LOG.warn("Unable to handle request ({})", url, error);
    }
  }

  private CompletableFuture<AssetRevalidationResult> revalidateAsset(AssetRevalidationTask task, boolean allowDelete) {
    // The checks run in a fixed order: error, then 404, then cancel, then success, so an error
    // response is always skipped even if it is also a 404.
    return revalidationClient.streamToFileStorage(task)
        .thenApply(r -> {
          if (r.hasError()) {
            logRevalidationError(task.getAsset(), r.getError());
            return Skip(task.getAsset(), r);
          }

          // revalidation endpoint returned a 404
          if (r.isNotFound()) {
            // A 404 deletes the asset only while deletion is allowed; otherwise it is just
            // unmarked.
            if (allowDelete) {
              return Delete(task.getAsset(), r);
            } else {
              return Unmark(task.getAsset(), r);
            }
          }

          // asset revalidation got canceled
          if (r.isCanceled()) {
            return Unmark(task.getAsset(), r);
          }

          // asset got updated successfully
          return Invalidate(task.getAsset(), r);
        })
        .exceptionally(err -> {
          logRevalidationError(task.getAsset(), err);
          // An exceptional fetch is skipped with a null stream result, unlike the error case
          // above, which keeps the response.
          return Skip(task.getAsset(), null);
        });
  }
}
