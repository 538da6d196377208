/*
 * Finishes or cleans up transactions whose id is older than MAX_TRANSACTION_TIME, using the lock
 * service's state and its transaction log. recoverAll asks the lock service for expired pending
 * ids and passes each one to recover. For each id, recover either replays the logged writes and
 * deletes and then releases the locks, or just releases them when there is nothing to apply.
 */
package info.quavilor.server.transactions;

import info.quavilor.common.typesystem.TransactionLog;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.TransactionalCRUD;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoveryManager {
    private static final Logger LOG = LoggerFactory.getLogger(RecoveryManager.class);

    private final CommitValidationLockService lockService;
    private final TransactionalCRUD crud;

    public RecoveryManager(CommitValidationLockService lockService, TransactionalCRUD crud) {
        this.lockService = lockService;
        this.crud = crud;
    }

    public void recover(String tid) {
        // Ids younger than the expiry limit are skipped, even when they come from recoverAll, so a
        // commit still inside its time budget is left alone.
        if (OptimisticTransactionService.isExpired(tid)) {

            boolean lock = lockService.lockForRecovery(tid);

            Version version = lockService.getVersion(tid);

            TransactionLog transactionLog = lockService.getTransactionLog(version);

            // This branch releases the locks whether or not lockForRecovery succeeded.
            if (transactionLog == null) {
                //no transaction log, thus no partially committed data exists. So just release all locks
                lockService.releaseLocksOf(tid);
            } else {
                // If the recovery lock was not obtained, nothing is done for this id.
                if (lock) {
                    if (lockService.isPending(tid)) {
                        try {
                            // Writes and partial updates are applied under the logged version
                            // before the deletes are applied.
                            crud.updateAll(transactionLog.getVersion(), transactionLog.getWriteSet(), transactionLog.getPartialUpdates());

                            crud.deleteAll(transactionLog.getDeleteSet());

                            lockService.removePendingTransaction(tid);

                            //Only now when the transaction is no longer pending we can release held locks to
                            //allow conflicting transactions access the critical section
                            lockService.releaseLock(tid, transactionLog.getReadSet(), transactionLog.getWriteSet(), transactionLog.getPartialUpdates(), transactionLog.getDeleteSet());

                            LOG.info("Recovery of transaction " + tid + " successful.");
                        } catch (Exception e) {
                            // An exception in any step is logged and skips the remaining steps for
                            // this id; the loop over the other ids continues.
                            LOG.error("Recovery of transaction " + tid + " failed.", e);
                        }
                    } else {
                        // tx was not in the pending txs list, maybe completely committed.
                        lockService.releaseLock(tid, transactionLog.getReadSet(), transactionLog.getWriteSet(), transactionLog.getPartialUpdates(), transactionLog.getDeleteSet());
                    }
                }
            }
        }
    }

    public void recover(Iterable<String> tids) {
        for (String tid : tids) {
            recover(tid);
        }
    }

    public void recoverAll() {
        Set<String> tids = lockService.getExpiredPendingTransactions();
        recover(tids);
    }
}
