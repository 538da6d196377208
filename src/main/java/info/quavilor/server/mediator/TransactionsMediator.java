/*
 * Forwards the transaction lifecycle to one Transactions implementation obtained from the registry
 * at construction. The lifecycle is: begin, then commit with the read, write, partial-update and
 * delete sets, plus loading an object at an explicit version. Each blocking method has a
 * CompletableFuture counterpart that is forwarded separately, so the sync and async paths reach
 * the same delegate.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.Transactions;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TransactionsMediator implements Transactions {
    private final Transactions delegate;

    @Override
    public String beginTransaction() {
        return delegate.beginTransaction();
    }

    @Override
    public CompletableFuture<String> beginTransactionAsync() {
        return delegate.beginTransactionAsync();
    }

    @Override
    public List<ObjectRef> commit(final String transactionId, final List<ObjectRef> readSet, final List<OObject> writeSet, final List<PartialUpdate> partialUpdates, final List<ObjectRef> deleteSet, final UserInfo userInfo, final Request req, final Response res) throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable {
        // The transaction id from beginTransaction is passed along with all sets and the request
        // and response, unchanged. Conflicts surface from the delegate as ObjectOutOfDate,
        // TransactionAborted or TransactionUnavailable.
        return delegate.commit(transactionId, readSet, writeSet, partialUpdates, deleteSet, userInfo, req, res);
    }

    @Override
    public CompletableFuture<List<ObjectRef>> commitAsync(final String transactionId, final List<ObjectRef> readSet, final List<OObject> writeSet, final List<PartialUpdate> partialUpdates, final List<ObjectRef> deleteSet, final UserInfo userInfo, final Request req, final Response res) {
        return delegate.commitAsync(transactionId, readSet, writeSet, partialUpdates, deleteSet, userInfo, req, res);
    }

    @Override
    public OObject loadExplicitVersion(final ObjectRef ref, final Version version, final UserInfo userInfo) {
        return delegate.loadExplicitVersion(ref, version, userInfo);
    }

    /**
     * Placed after the methods but runs first; the delegate is fixed for the object's lifetime.
     */
    @Inject
    public TransactionsMediator(final QuavilorRegistry registry) {
        delegate = registry.getAnyImplementation(Transactions.class);
    }
}
