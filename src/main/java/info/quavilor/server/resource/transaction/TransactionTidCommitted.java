/*
 * Handles a PUT that commits an optimistic transaction. It takes the transaction id from the path,
 * resolves the caller's user info and reads an optional commit body holding read, write and delete
 * sets plus partial updates. All of these go to the transaction service's commit, whose list of
 * object refs becomes the response body. The invalidation and caching services are stored for the
 * getters, and doPut does not use them.
 */
package info.quavilor.server.resource.transaction;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.InvalidationService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.transactions.OptimisticTransactionService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class TransactionTidCommitted extends AclResource {
     
    private final InvalidationService invalidationService;
    private final CachingService cachingService;
    private final OptimisticTransactionService transactions;

    @Inject
    public TransactionTidCommitted(
        OptimisticTransactionService transactions, 
            InvalidationService invalidationService, 
            CachingService cachingService,
                                   TokenService tokenService

    ) {
        // The token service goes only to the base class; this class keeps no field for it.
        super(tokenService);
        this.transactions = transactions;
        this.invalidationService = invalidationService;
        this.cachingService = cachingService;
    }

    /**
     * Exposes the injected service unchanged, for code outside this resource.
     */
    public InvalidationService getInvalidationService() {
        return invalidationService;
    }

    public CachingService getCachingService() {
        return cachingService;
    }

    @Override
    public void doPut(Request request, Response response) throws RestException, IOException {
        // The transaction id comes from the path argument, not from the body.
        String tid = request.getArgument("tid");
        UserInfo userInfo = getUserInfo(request, response);
        // The result may be null when the request has no body, which the check below handles.
        TransactionCommitInfo commitInfo = request.readEntity();
        // A PUT without a body still commits: all four sets stay empty instead of null.
        List<ObjectRef> readSet = Collections.emptyList();
        List<OObject> writeSet = Collections.emptyList();
        List<ObjectRef> deleteSet = Collections.emptyList();
        List<PartialUpdate> partialUpdates = Collections.emptyList();
        if (commitInfo != null) {
            // The getters' values are used as they are, so a null set inside a present body
            // reaches commit as null; the empty defaults cover only a missing body.
            readSet = commitInfo.getReadSet();
            writeSet = commitInfo.getWriteSet();
            deleteSet = commitInfo.getDeleteSet();
            partialUpdates = commitInfo.getPartialUpdates();

        }

        // Partial updates go before the delete set here, unlike the order they are read above. The
        // response body is the list of refs that commit returns.
        List<ObjectRef> changedInfo = this.transactions.commit(tid, readSet, writeSet, partialUpdates, deleteSet, userInfo,
            request, response);

        // Reached only if commit returns normally; a RestException from commit propagates before
        // anything is sent here.
        response.sendEntity(changedInfo);
    }
}
