/*
 * Keeps all lock-service state in the memory of one process. Write locks map a path to its single
 * owner and read locks map a path to its set of readers. The lock methods are synchronized on the
 * instance, so each conflict check and lock update happens as one step. Transaction logs are
 * stored by version string, versions by transaction id, and pending transactions in a concurrent
 * set.
 */
package info.quavilor.server.transactions;

import info.quavilor.common.typesystem.TransactionLog;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.util.QuavilorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InMemoryLockService implements CommitValidationLockService {

  /**
   * The fixed seed makes the version suffixes repeat the same sequence on every start.
   */
  private final Random rnd = new Random(1234);

  private final Map<String, String> writeLocks = new HashMap<>();
  private final Map<String, Set<String>> readLocks = new HashMap<>();

  private final ConcurrentMap<String, TransactionLog> transactionLogs = new ConcurrentHashMap<>();
  private final Map<String, Version> versions = new ConcurrentHashMap<>();

  private final ConcurrentMap<String, Long> recoveryLockTable = new ConcurrentHashMap<>();

  private final Set<String> pendingTransactions = ConcurrentHashMap.newKeySet();

  /**
   * Locks all or nothing: a read conflicts with any writer, and a write conflicts with any writer
   * or reader. Nothing is locked unless there is no conflict at all, and locks already held by tid
   * itself count as conflicts too. On failure, the conflicting ids are returned, possibly
   * repeated, with no version.
   */
  @Override
  public synchronized ValidationLock acquireLock(final String tid, final List<String> reads, final List<String> writes) {
    boolean error = false;
    final List<String> conflictingWrites = new ArrayList<>();
    final List<String> conflictingReads = new ArrayList<>();

    for (final String read : reads) {
      final String writeLock = writeLocks.get(read);
      if (writeLock != null) {
        error = true;
        conflictingWrites.add(writeLock);
      }
    }

    for (final String write : writes) {
      final String writeLock = writeLocks.get(write);
      if (writeLock != null) {
        error = true;
        conflictingWrites.add(writeLock);
      }
      // Paths without readers yield an empty set, and nothing is stored for them.
      final Set<String> readLocks = this.readLocks.getOrDefault(write, Collections.emptySet());
      if (!readLocks.isEmpty()) {
        error = true;
        conflictingReads.addAll(readLocks);
      }
    }

    if (!error) {
      for (final String read : reads) {
        getReadLock(read).add(tid);
      }

      for (final String write : writes) {
        writeLocks.put(write, tid);
      }
      return new ValidationLock(true, generateVersion());
    } else {
      return new ValidationLock(false, conflictingReads, conflictingWrites, null);
    }
  }

  private Version generateVersion() {
    int timeBucket = rnd.nextInt((100000));
    // Appends the random number, padded to five digits, to the millisecond time, so time 1234 and
    // number 42 give "123400042".
    return new Version(System.currentTimeMillis() + String.format("%05d", timeBucket));
  }

  /**
   * Creates and stores an empty reader set the first time a path is used.
   */
  private Set<String> getReadLock(final String read) {
    Set<String> readers = readLocks.get(read);
    if (readers == null) {
      readers = new HashSet<>();
      // Entries are removed by releaseLock once their last reader leaves.
      readLocks.put(read, readers);
    }
    return readers;
  }

  @Override
  public synchronized boolean releaseLock(final String tid, final Set<String> reads, final Set<String> writes) {
    for (final String write : writes) {
      // Removes the entry only while tid owns it, so another transaction's write lock on the same
      // path survives.
      writeLocks.remove(write, tid);
    }

    for (final String read : reads) {
      // Empty sets are removed, including one that getReadLock has just created for a path tid
      // never read, so no path keeps an empty entry.
      final Set<String> readers = getReadLock(read);
      readers.remove(tid);
      if (readers.isEmpty()) {
        readLocks.remove(read);
      }
    }

    return true;
  }

  @Override
  public void logTransaction(final TransactionLog log) {
    versions.put(log.getTid(), log.getVersion());
    transactionLogs.put(log.getVersion().getAsString(), log);
  }

  @Override
  public boolean lockForRecovery(String tid) {
    final long time = System.currentTimeMillis();
    final Long lock = recoveryLockTable.getOrDefault(tid, 0L);

    if (time - lock >= (10 * 1000)) {
      recoveryLockTable.put(tid, time);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public TransactionLog getTransactionLog(final Version version) {
    return transactionLogs.get(version.getAsString());
  }

  @Override
  public void setPendingTransaction(final String tid) {
    pendingTransactions.add(tid);
  }

  @Override
  public void removePendingTransaction(String tid) {
    pendingTransactions.remove(tid);
  }

  @Override
  public boolean isPending(final String tid) {
    return pendingTransactions.contains(tid);
  }

  @Override
  public Set<String> getExpiredPendingTransactions() {
    // Whether a pending transaction has expired is decided from its id alone by
    // OptimisticTransactionService.
    final Set<String> result = new HashSet<>();
    for (String pendingTransaction : pendingTransactions) {
      if (OptimisticTransactionService.isExpired(pendingTransaction)) {
        result.add(pendingTransaction);
      }
    }
    return result;
  }

  @Override
  public synchronized void releaseLocksOf(final String tid) {
    final Set<String> writeLocked = new HashSet<>();
    writeLocks.forEach((key, value) -> {
      if (tid.equals(value)) {
        writeLocked.add(key);
      }
    });

    final Set<String> readLocked = new HashSet<>();
    readLocks.forEach((key, set) -> {
      if (set.contains(tid)) {
        readLocked.add(key);
      }
    });

    this.releaseLock(tid, readLocked, writeLocked);
  }

  @Override
  public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
    // Registers this very instance as the lock service.
    registry.getModule().bindInstance(CommitValidationLockService.class, this);
  }

  @Override
  public Version getVersion(String tid) {
    return this.versions.get(tid);
  }

}
