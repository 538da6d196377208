package info.quavilor.pluggable;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Optimistic transactions: the read set is validated against the current versions at commit
 */
public interface Transactions {

	/**
	 * @return the id of the new transaction
	 */
	public String beginTransaction();

	public CompletableFuture<String> beginTransactionAsync();

	/**
	 * @return the references of the written objects with their new versions
	 */
	public List<ObjectRef> commit(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet, List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo, Request req, Response res) throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable;

	public CompletableFuture<List<ObjectRef>> commitAsync(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet, List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo, Request req, Response res);

	public OObject loadExplicitVersion(ObjectRef ref, Version version, UserInfo userInfo);
}
