/*
 * Commits one transaction optimistically. commit first takes a validation lock over every touched
 * path, retrying with back-off and trying to recover the transactions that hold conflicting locks.
 * It then hands each write, partial update and delete to the stage and waits until each one is
 * confirmed through updatePrepared, partialUpdatePrepared or deletePrepared. Once all are
 * confirmed, the confirmed values are validated against stored metadata, logged, marked pending
 * and written through the CRUD layer. The three prepare maps are the state shared between the
 * stage calls and those callbacks, and pendingCommit carries the outcome to the caller and to
 * every callback.
 */
package info.quavilor.server.transactions;

import com.google.common.collect.Iterables;

import info.quavilor.common.error.InvalidPartialUpdate;
import info.quavilor.common.error.InvalidPermissionModification;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionLog;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.TransactionalCRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.server.services.validation.ValidationResult;
import info.quavilor.server.services.validation.Validator;
import info.quavilor.server.stages.Stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitManager {

  private static final Logger LOG = LoggerFactory.getLogger(CommitManager.class);
  /**
   * Caps the lock attempts in enterValidation at five, with retry running from 0 to 4.
   */
  private static final int MAX_RETRIES = 5;

  private final UserInfo userInfo;
  private final Stage stage;
  private final TransactionalCRUD crud;
  private final CommitValidationLockService lockService;
  private final RecoveryManager recovery;
  private final String tid;
  /**
   * Set by enterValidation from the acquired lock and used as the version of the transaction log
   * and of the CRUD update; it stays unset when no lock was obtained.
   */
  private Version version;
  private final Request req;
  private final Response res;

  /**
   * Created anew by each commit call and completed with the changed objects or with an error; the
   * prepared callbacks derive their results from it, so they resolve only after the whole
   * transaction has finished.
   */
  private CompletableFuture<List<OObject>> pendingCommit;

  /**
   * Per ref, holds a future that the matching prepared callback completes with the value the stage
   * confirmed, or that fails when the stage call fails.
   */
  private final Map<ObjectRef, CompletableFuture<OObject>> pendingUpdatePrepares = new ConcurrentHashMap<>();
  private final Map<ObjectRef, CompletableFuture<PartialUpdate>> pendingPartialUpdatePrepares = new ConcurrentHashMap<>();
  private final Map<ObjectRef, CompletableFuture<ObjectRef>> pendingDeletePrepares = new ConcurrentHashMap<>();

  public CommitManager(final String tid, final UserInfo userInfo, final Request req, final Response res,
                       final Stage stage, final TransactionalCRUD crud,
                       final CommitValidationLockService lockService, final RecoveryManager recovery) {
    this.userInfo = userInfo;
    this.stage = stage;
    this.crud = crud;
    this.lockService = lockService;
    this.tid = tid;
    this.req = req;
    this.res = res;
    this.recovery = recovery;
  }

  /**
   * Returns pendingCommit at once. A lock failure completes it with TransactionAborted; otherwise
   * it completes after all prepares are done and executeCommit has run. An interrupt during the
   * lock back-off is thrown from this method as a RuntimeException instead of reaching the future.
   */
  public CompletableFuture<List<OObject>> commit(final List<ObjectRef> readSet, final List<OObject> writeSet,
                                                 final List<PartialUpdate> partialUpdates, final List<ObjectRef> deleteSet) {
    this.pendingCommit = new CompletableFuture<>();
    boolean locked = enterValidation(readSet, writeSet, partialUpdates, deleteSet);
    if (locked) {
      validateAndCommit(readSet, writeSet, partialUpdates, deleteSet);
    } else {
      pendingCommit.completeExceptionally(new TransactionAborted("Lock could not be acquired."));
    }
    return pendingCommit;
  }

  /**
   * Collects every touched ref once, even if it appears in several sets, so metadata for all of
   * them is loaded in one call.
   */
  private Set<ObjectRef> getAllRefs(final List<ObjectRef> readSet, final List<OObject> writeSet,
                                    final List<ObjectRef> deleteSet, final List<PartialUpdate> partialUpdates) {
    final Set<ObjectRef> refs = new HashSet<>(readSet.size() + writeSet.size() + deleteSet.size() + partialUpdates.size());
    refs.addAll(readSet);
    for (final OObject write : writeSet) {
      refs.add(write.getRef());
    }
    for (final PartialUpdate partialUpdate : partialUpdates) {
      refs.add(partialUpdate.getRef());
    }
    refs.addAll(deleteSet);
    return refs;
  }

  private void validateAndCommit(final List<ObjectRef> readSet, final List<OObject> writeSet,
                                 final List<PartialUpdate> partialUpdateSet, final List<ObjectRef> deleteSet) {
    try {
      final CompletableFuture<Void> prepareProcess = prepareAllUpdates(writeSet, deleteSet, partialUpdateSet);
      // Takes the confirmed values from the maps rather than the inputs, so executeCommit
      // validates and writes what the stage produced. join cannot block here because allOf has
      // already completed, and the list order follows map iteration, not the input lists.
      prepareProcess.thenAccept(ignored -> {
        List<OObject> writes = pendingUpdatePrepares.values().stream().map(CompletableFuture::join).collect(Collectors.toList());
        List<ObjectRef> deletes = pendingDeletePrepares.values().stream().map(CompletableFuture::join).collect(Collectors.toList());
        List<PartialUpdate> partialUpdates = pendingPartialUpdatePrepares.values().stream().map(CompletableFuture::join).collect(Collectors.toList());
        this.executeCommit(readSet, writes, partialUpdates, deletes);
      });

      // Locks are released with the original inputs, which are exactly the sets locked in commit.
      prepareProcess.exceptionally(e -> {
        LOG.debug("Preparation of transaction writes failed. " + tid);
        this.exitValidation(readSet, writeSet, partialUpdateSet, deleteSet);
        this.completePendingCommit(e);
        return null;
      });
    } catch (final Throwable t) {
      // A throw while starting the prepares must still release the locks and the pending marker,
      // or the touched paths would stay locked.
      this.exitValidation(readSet, writeSet, partialUpdateSet, deleteSet);
      this.completePendingCommit(t);
    }
  }

  private CompletableFuture<Void> prepareAllUpdates(final List<OObject> writeSet,
                                                    final List<ObjectRef> deleteSet,
                                                    final List<PartialUpdate> partialUpdates) {
    prepareUpdates(writeSet);
    preparePartialUpdates(partialUpdates);
    prepareDeletes(deleteSet);

    // allOf completes only after every registered future has, so a stage call that neither fails
    // nor leads to its prepared callback leaves the commit waiting.
    final int prepareSize = pendingDeletePrepares.size() + pendingUpdatePrepares.size() + pendingPartialUpdatePrepares.size();
    final ArrayList<CompletableFuture<?>> prepares = new ArrayList<>(prepareSize);
    prepares.addAll(pendingUpdatePrepares.values());
    prepares.addAll(pendingPartialUpdatePrepares.values());
    prepares.addAll(pendingDeletePrepares.values());
    return CompletableFuture.allOf(prepares.toArray(new CompletableFuture[prepareSize]));
  }

  private void prepareUpdates(final List<OObject> writeSet) {
    for (final OObject object : writeSet) {
      final CompletableFuture<OObject> pendingPrepare = new CompletableFuture<>();
      this.pendingUpdatePrepares.put(object.getRef(), pendingPrepare);

      // The stage result is not used on success; only its failure is forwarded, while success
      // arrives through updatePrepared.
      final CompletableFuture<OObject> stageFuture = this.stage.update(req, res, object.getVersionedRef(), object, userInfo);
      stageFuture.exceptionally(e -> {
        pendingPrepare.completeExceptionally(e);
        return null;
      });
    }
  }

  private void preparePartialUpdates(List<PartialUpdate> partialUpdates) {
    partialUpdates.forEach(update -> {
      final CompletableFuture<PartialUpdate> pendingPrepare = new CompletableFuture<>();
      final ObjectRef ref = update.getRef();
      final Update updateOperation = update.getUpdateOperations();
      this.pendingPartialUpdatePrepares.put(ref, pendingPrepare);

      // As with full updates, success is reported by partialUpdatePrepared, and only a failure is
      // taken from this future.
      final CompletableFuture<OObject> stageFuture = this.stage.partialUpdate(req, res, ref, updateOperation, userInfo);
      stageFuture.exceptionally(e -> {
        pendingPrepare.completeExceptionally(e);
        return null;
      });
    });

  }

  private void prepareDeletes(final List<ObjectRef> deleteSet) {
    for (final ObjectRef ref : deleteSet) {
      final CompletableFuture<ObjectRef> pendingPrepare = new CompletableFuture<>();
      this.pendingDeletePrepares.put(ref, pendingPrepare);

      // Success is reported through deletePrepared with the ref, not through this future.
      final CompletableFuture<Void> stageFuture = this.stage.delete(req, res, ref, userInfo);
      stageFuture.exceptionally(e -> {
        pendingPrepare.completeExceptionally(e);
        return null;
      });
    }
  }

  /**
   * Called back with the object as the stage finalised it. The ref must already be registered by
   * prepareUpdates, or get returns null and this throws NullPointerException. The returned future
   * yields the same object once the commit succeeds and fails when the commit fails.
   */
  public CompletableFuture<OObject> updatePrepared(final OObject object) {
    this.pendingUpdatePrepares.get(object.getRef()).complete(object);
    return pendingCommit.thenApply(ignored -> object);
  }

  /**
   * Yields the committed object whose path equals the ref's path, taken from the objects the
   * commit returned, or null if updateAll returned none with that path.
   */
  public CompletableFuture<OObject> partialUpdatePrepared(final ObjectRef objectRef, final Update update) {
    final String path = objectRef.getAsPath();
    this.pendingPartialUpdatePrepares.get(objectRef).complete(new PartialUpdate(objectRef, update));
    return pendingCommit.thenApply(updatedObjects -> updatedObjects.stream().filter(obj -> obj.getAsPath().equals(path)).findFirst().orElse(null));
  }

  /**
   * Completes with null after a successful commit, since deletes add nothing to the commit result.
   */
  public CompletableFuture<Void> deletePrepared(final ObjectRef ref) {
    this.pendingDeletePrepares.get(ref).complete(ref);
    return pendingCommit.thenApply(ignored -> null);
  }

  /**
   * dirty records that the transaction log may exist while the writes are incomplete. In that case
   * the finally block keeps both the locks and the pending marker, so recovery can finish the
   * transaction under them.
   */
  private void executeCommit(final List<ObjectRef> reads, final List<OObject> writes, final List<PartialUpdate> partialUpdates,
                             final List<ObjectRef> deletes) {
    boolean dirty = false;
    try {
      final Set<ObjectRef> allRefs = getAllRefs(reads, writes, deletes, partialUpdates);
      validate(reads, writes, deletes, allRefs, partialUpdates);
      // Logging happens only after validation has passed. If logging throws, dirty is still false,
      // so the locks are released and the caller gets TransactionAborted.
      TransactionLog transactionLog = new TransactionLog(tid, reads, writes, partialUpdates, deletes, version);
      this.lockService.logTransaction(transactionLog);
      try {
        // The pending marker is set only after the log entry exists.
        this.lockService.setPendingTransaction(tid);
      } catch (final Throwable t) {
        dirty = true;
        LOG.error("Error while setting pending transaction" + tid, t);
        this.completePendingCommit(new TransactionUnavailable("The transaction " + tid + " was validated and my have been written to log. " +
          "As this is not sure the transaction may be recovered and committed or may not.", t));
        return;
      }

      final List<OObject> changeSet;
      try {
        changeSet = applyChanges(writes, partialUpdates, deletes);
      } catch (final Throwable t) {
        dirty = true;
        LOG.error("Error while writing transaction changes. Recovery needed!!! " + tid, t);
        this.completePendingCommit(new TransactionUnavailable("The transaction " + tid + " was validated and " +
          "written to log. Unfotunately not all updates could be persisted. The recovery will fix this eventually. " +
          "Until then the objects accessed by this transactions remain locked for other transactions.", t));
        return;
      }
      this.completePendingCommit(changeSet);
    } catch (final ObjectOutOfDate | InvalidPermissionModification | PermissionDenied e) {
      // These validation errors reach the caller unchanged. Any other failure, including
      // InvalidPartialUpdate from validate, is wrapped in TransactionAborted.
      this.completePendingCommit(e);
      return;
    } catch (final Throwable t) {
      this.completePendingCommit(new TransactionAborted("Transaction could not be committed.", t));
      return;
    } finally {
      if (!dirty) {
        exitValidation(reads, writes, partialUpdates, deletes);
      }
    }
  }

  /**
   * The result holds only what updateAll returned; deletes run after the updates and contribute no
   * objects.
   */
  private List<OObject> applyChanges(final List<OObject> updates, final List<PartialUpdate> partialUpdates, final List<ObjectRef> deletes) {
    final int updateCount = updates.size() + deletes.size();
    final List<OObject> result = new ArrayList<>(updateCount);

    result.addAll(crud.updateAll(version, updates, partialUpdates));
    crud.deleteAll(deletes);

    return result;
  }

  private void validate(final Collection<? extends VersionedRef> readSet, final Collection<OObject> writeSet,
                        final Collection<? extends VersionedRef> deleteSet,
                        final Set<ObjectRef> allRefs, final Collection<PartialUpdate> partialUpdates)
    throws ObjectOutOfDate, PermissionDenied, InvalidPermissionModification, InvalidPartialUpdate {
    // Metadata is keyed by path string, so the lookups below use getAsPath.
    final Map<String, OObject> database = crud.loadMetadata(allRefs);
    // Staleness is judged from the read, write and delete sets only, without the partial updates;
    // any outdated object aborts with ObjectOutOfDate.
    final ValidationResult<OObject> validationResult = Validator.validate(database, readSet, writeSet, deleteSet);
    if (!validationResult.success()) {
      throw new ObjectOutOfDate(validationResult.outdated());
    }

    final List<ObjectRef> partialSet = partialUpdates.stream().map(PartialUpdate::getRef).collect(Collectors.toList());

    // For every changed ref, a stored object must grant the user write access; refs with no stored
    // object skip this check.
    for (final VersionedRef update : Iterables.concat(writeSet, deleteSet, partialSet)) {
      final OObject object = database.get(update.getAsPath());
      if (object != null && !object.getAcl().hasWritePermission(userInfo)) {
        throw new PermissionDenied("Write permissions are required to update the object: " + object.getAsPath());
      }
      // A full write carries a new ACL that must still grant the user write access, so a write
      // cannot take away the writer's own permission.
      if (update instanceof OObject && !((OObject) update).getAcl().hasWritePermission(userInfo)) {
        throw new InvalidPermissionModification();
      }
    }

    // Partial update operations are checked by the CRUD layer last, after versions and permissions
    // have passed.
    for (final PartialUpdate update : partialUpdates) {
      final ObjectRef ref = update.getRef();
      final Update updates = update.getUpdateOperations();
      crud.validatePartialUpdates(ref, updates);
    }
  }

  private void exitValidation(final List<? extends Ref> reads, final List<? extends Ref> writes,
                              final List<PartialUpdate> partialUpdates, final List<? extends Ref> deletes) {
    // The pending marker is cleared before the locks are released.
    this.lockService.removePendingTransaction(tid);
    this.lockService.releaseLock(tid, reads, writes, partialUpdates, deletes);
  }

  /**
   * Tries for the lock at most MAX_RETRIES times. After each failed try, recovery runs for the
   * transactions holding conflicting locks; if recovery throws, no further try is made and false
   * is returned.
   */
  private boolean enterValidation(final List<? extends Ref> reads, final List<? extends Ref> writes,
                                  final List<PartialUpdate> partialUpdates, final List<? extends Ref> deletes) {
    ValidationLock validationLock;
    boolean locked;
    int retry = 0;

    do {
      // The cast applies before the multiplication. Retry 0 gives 0, so the first try is
      // immediate; later tries wait 52, 108, 174 and 264 ms (for example (50 + 2^3) * 3 = 174).
      long duration = (long) (50D + Math.pow(2D, retry)) * retry;
      if (duration > 0) {
        try {
          Thread.sleep(duration);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      validationLock = this.lockService.acquireLock(tid, reads, writes, partialUpdates, deletes);
      locked = validationLock.isLocked();

      if (locked) {
        // The version handed out with the lock becomes the version of this transaction's log and
        // writes.
        this.version = validationLock.getVersion();
      } else {
        // Ids of the transactions holding conflicting read or write locks; an id may repeat.
        Iterable<String> otherTransactions = Iterables.concat(validationLock.getConflictingReadLocks(), validationLock.getConflictingWriteLocks());
        if (!tryRecovery(otherTransactions)) {
          return locked;
        }
      }
      retry++;
    } while (!locked && retry < MAX_RETRIES);

    return locked;
  }

  /**
   * Any error in recovery counts as failure. Success means only that recover returned, not that
   * the conflicts are gone.
   */
  private boolean tryRecovery(final Iterable<String> tids) {
    try {
      recovery.recover(tids);
      return true;
    } catch (final Throwable t) {
      return false;
    }
  }

  private void completePendingCommit(final List<OObject> result) {
    this.pendingCommit.complete(result);
  }

  private void completePendingCommit(final Throwable t) {
    this.pendingCommit.completeExceptionally(t);
  }

}
