/*
 * Hands out transaction ids and runs optimistic commits, each through its own CommitManager. A
 * transaction id is the current time in milliseconds followed by a five-digit random number, and
 * the expiry check reads the time back out of it. While commitAsync is running, its CommitManager
 * sits in pendingCommits under the id, which is how the updatePrepared, deletePrepared and
 * partialUpdatePrepared calls reach it; the entry goes away when the commit finishes. doStart must
 * run before any commit, since it fetches the Stage that commits use, and it schedules the
 * periodic recovery of expired transactions.
 */
package info.quavilor.server.transactions;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.TransactionalCRUD;
import info.quavilor.pluggable.Transactions;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;
import info.quavilor.rest.util.Nullable;
import info.quavilor.server.services.Service;
import info.quavilor.server.stages.Stage;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimisticTransactionService extends Service implements Transactions {
    private static final Logger LOG = LoggerFactory.getLogger(OptimisticTransactionService.class);

    /**
     * Seconds after which isExpired treats a transaction id as expired; also the period of the
     * recovery schedule.
     */
    public static final int MAX_TRANSACTION_TIME = 10; //sec

    private final Module module;
    private final TransactionalCRUD crud;
    private final CommitValidationLockService lockService;
    private final RecoveryManager recovery;
    private final ScheduledExecutorService scheduledExecutor;

    private Stage stage;

    /**
     * Commits in progress, keyed by transaction id; a concurrent map because entries are added by
     * callers and removed from future callbacks.
     */
    private final Map<String, CommitManager> pendingCommits = new ConcurrentHashMap<>();

    @Override
    protected void doStart() throws Exception {
        stage = module.moduleInstance(Stage.class);

        // The initial delay falls between 10 and 19 seconds, since nextInt(10) gives 0 to 9; after
        // that, recovery repeats every 10 seconds.
        int initialDelay = new Random().nextInt(MAX_TRANSACTION_TIME) + MAX_TRANSACTION_TIME;
        int period = MAX_TRANSACTION_TIME;
        scheduledExecutor.scheduleAtFixedRate(this::doRecovery, initialDelay, period, TimeUnit.SECONDS);
    }

    @Inject
    public OptimisticTransactionService(Module module, @Nullable TransactionalCRUD crud, CommitValidationLockService lockService, ScheduledExecutorService scheduledExecutor) {
        // Without a transactional driver the service is disabled, but the fields are still set,
        // including a RecoveryManager that holds a null crud.
        if (crud == null) {
            //No storage without transactional driver
            setEnabled(false);
        }
        this.scheduledExecutor = scheduledExecutor;
        this.module = module;
        this.crud = crud;
        this.lockService = lockService;
        recovery = new RecoveryManager(lockService, crud);
    }

    @Override
    public String beginTransaction() {
        return generateTransactionId();
    }

    @Override
    public CompletableFuture<String> beginTransactionAsync() {
        return CompletableFuture.completedFuture(beginTransaction());
    }

    @Override
    public List<ObjectRef> commit(String tid, List<ObjectRef> readSet, List<OObject> writeSet,
                                  List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo,
                                  Request req, Response res) {

        // Blocks until the commit completes; join rethrows a failure wrapped in a
        // CompletionException.
        return commitAsync(tid, readSet, writeSet, partialUpdates, deleteSet, userInfo, req, res).join();
    }

    @Override
    public CompletableFuture<List<ObjectRef>> commitAsync(String tid, List<ObjectRef> readSet, List<OObject> writeSet,
                                  List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet,
                                  UserInfo userInfo, Request req, Response res) {

        CommitManager commitManager = new CommitManager(tid, userInfo, req, res, stage, crud, lockService, recovery);
        // Registered before the commit starts so that prepared-phase calls for this tid can find
        // the manager; a second commit with the same tid replaces the entry.
        pendingCommits.put(tid, commitManager);

        return commitManager.commit(readSet, writeSet, partialUpdates, deleteSet)
                .whenComplete((objs, e) -> pendingCommits.remove(tid, commitManager))
                .thenApply(objs -> objs.stream().map(OObject::getVersionedRef).collect(Collectors.toList()));
    }

    @Override
    public OObject loadExplicitVersion(ObjectRef ref, Version version, UserInfo userInfo) {
        throw new UnsupportedOperationException("This functionality is implemented in the TransactionBucketOid resource");
    }

    public CompletableFuture<OObject> updatePrepared(String tid, OObject object) {
        // Expects a commit for tid to be in progress; with no entry, get returns null and the next
        // call throws a NullPointerException.
        CommitManager commitManager = pendingCommits.get(tid);
        return commitManager.updatePrepared(object);
    }

    public CompletableFuture<Void> deletePrepared(String tid, ObjectRef ref) {
        CommitManager commitManager = pendingCommits.get(tid);
        return commitManager.deletePrepared(ref);
    }

    public CompletableFuture<OObject> partialUpdatePrepared(String tid, ObjectRef objectRef, Update updateOperations) {
        CommitManager commitManager = pendingCommits.get(tid);
        return commitManager.partialUpdatePrepared(objectRef, updateOperations);
    }

    private String generateTransactionId() {
        // Example: time 123456 with random 42 gives "123456" + "00042" = "12345600042"; the zero
        // padding keeps the suffix exactly five digits so that getMillis can strip it.
        int timeBucket = new Random().nextInt(100000);
        long time = System.currentTimeMillis();
        String bucket = String.format("%05d", timeBucket);
        return time + bucket;
    }

    public static Long getMillis(String tid) {
        // Drops the five-digit suffix, so "12345600042" yields 123456; an id shorter than five
        // characters or with a non-numeric prefix throws.
        String timeString = tid.substring(0, tid.length() - 5);
        return Long.parseLong(timeString);
    }

    public static boolean isExpired(String tid) {
        Long taTime = getMillis(tid);
        long diff = System.currentTimeMillis() - taTime;
        // Expired only when strictly more than 10000 ms have passed: an id from 12 s ago gives
        // 12000 > 10000 and is expired, while one from exactly 10 s ago is not.
        if (diff > MAX_TRANSACTION_TIME * 1000) {
            return true;
        }
        return false;
    }

    private void doRecovery() {
        // Catching everything matters because scheduleAtFixedRate cancels all later runs once a
        // run throws; failures here are only logged.
        try {
            recovery.recoverAll();
        } catch (Throwable t) {
            LOG.error("Fatal error during recovery.", t);
        }
    }
}
