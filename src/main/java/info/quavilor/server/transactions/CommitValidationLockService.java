/*
 * Defines the service that guards commit validation with per-path read and write locks, and that
 * stores transaction logs, versions, pending markers and recovery locks. The default methods turn
 * refs into path strings so that acquiring and releasing a lock set use the same classification,
 * and then delegate to the abstract string-based variants.
 */
package info.quavilor.server.transactions;

import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionLog;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.server.Quavilor;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface CommitValidationLockService extends Quavilor {

  /**
   * Paths changed by a delete, write or partial update are write-locked. A read path that is also
   * written is dropped from the reads, so it is locked only once. Both lists are sorted and free
   * of duplicates, which gives implementations a stable order.
   */
  default ValidationLock acquireLock(final String tid, final Collection<? extends Ref> reads, final Collection<? extends Ref> writes,
                                     final List<PartialUpdate> partialUpdates, final Collection<? extends Ref> deletes) {
    List<String> writePaths = Stream.concat(Stream.concat(deletes.stream(), writes.stream()), partialUpdates.stream().map(PartialUpdate::getRef))
      .map(Ref::getAsPath).sorted().distinct().collect(Collectors.toList());
    List<String> readPaths = reads.stream().map(Ref::getAsPath).filter(r -> !writePaths.contains(r))
      .sorted().distinct().collect(Collectors.toList());
    return acquireLock(tid, readPaths, writePaths);
  }

  ValidationLock acquireLock(final String tid, final List<String> reads, final List<String> writes);

  /**
   * Repeats the path split of acquireLock using sets, so the same inputs release exactly the paths
   * they locked.
   */
  default boolean releaseLock(final String tid, final Collection<? extends Ref> reads, final Collection<? extends Ref> writes,
                              final List<PartialUpdate> partialUpdates, final Collection<? extends Ref> deletes) {
    Set<String> writeLocked = Stream.concat(Stream.concat(deletes.stream(), writes.stream()), partialUpdates.stream().map(PartialUpdate::getRef))
      .map(Ref::getAsPath).collect(Collectors.toSet());
    Set<String> readLocked = reads.stream().map(Ref::getAsPath).filter(r -> !writeLocked.contains(r))
      .collect(Collectors.toSet());
    return releaseLock(tid, readLocked, writeLocked);
  }

  boolean releaseLock(final String tid, final Set<String> reads, final Set<String> writes);

  void logTransaction(final TransactionLog log);

  boolean lockForRecovery(String tid);

  void removePendingTransaction(String tid);

  boolean isPending(String tid);

  TransactionLog getTransactionLog(Version version);

  Set<String> getExpiredPendingTransactions();

  void releaseLocksOf(String tid);

  void setPendingTransaction(String tid);

  Version getVersion(String transactionId);

}
