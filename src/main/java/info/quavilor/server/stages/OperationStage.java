/*
 * Ends the stage chain by running each operation against pluggable storage services taken from the
 * module: CRUD, partial update, conditional update and ad hoc queries. Most methods call the
 * synchronous service and wrap the outcome in an already completed future, turning any caught
 * Exception into exceptional completion instead of a throw. Update, delete and partial update
 * first look for a tid request argument and, when it is present, hand the work to the optimistic
 * transaction service instead. Queries and bucket export and import return or throw directly.
 * Query limits and time limits come from the query configuration, read once at construction.
 */
package info.quavilor.server.stages;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.ConditionalUpdate;
import info.quavilor.pluggable.PartialUpdate;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;
import info.quavilor.server.query.QueryUtils;
import info.quavilor.server.transactions.OptimisticTransactionService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that performs the requested operation on the database.
 */
public class OperationStage implements Stage {
    private static final Logger LOG = LoggerFactory.getLogger(OperationStage.class);
    private final CRUD crud;
    private final PartialUpdate partialUpdate;
    private final ConditionalUpdate conditionalUpdate;
    private final AdhocQuerys adhocQuerys;
    private final OptimisticTransactionService transactionService;

    /**
     * Upper bound used when normalising the offset and limit of every query.
     */
    private final int maxResultSize;
    /**
     * Passed as the time limit to every query and count call, in whatever unit AdhocQuerys
     * expects.
     */
    private final int maxQueryExecutionTime;

    public OperationStage(Module module, QuavilorConfiguration config) {
        this.transactionService =
                (OptimisticTransactionService) module.moduleInstance(OptimisticTransactionService.class);
        this.crud = (CRUD) module.moduleInstance(CRUD.class);
        this.partialUpdate = (PartialUpdate) module.moduleInstance(PartialUpdate.class);
        this.conditionalUpdate = (ConditionalUpdate) module.moduleInstance(ConditionalUpdate.class);
        this.adhocQuerys = (AdhocQuerys) module.moduleInstance(AdhocQuerys.class);
        this.maxResultSize = config.query().getMaxResultSize();
        this.maxQueryExecutionTime = config.query().getMaxQueryTime();
    }

    /**
     * These getters return the service instances resolved in the constructor, and the operation
     * methods call through them rather than the fields.
     */
    public CRUD getCrud() {
        return crud;
    }

    public PartialUpdate getPartialUpdate() {
        return partialUpdate;
    }

    public ConditionalUpdate getConditionalUpdate() {
        return conditionalUpdate;
    }

    public AdhocQuerys getAdhocQuerys() {
        return adhocQuerys;
    }

    @Override
    public Stage getNext() {
        // Nothing follows this stage, so asking for a successor throws
        // UnsupportedOperationException rather than returning null.
        throw new UnsupportedOperationException(); //end of chain
    }

    @Override
    public CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // The future is already complete when returned, so callbacks that earlier stages chain
        // onto it run at once on the thread adding them. Only Exception is caught; an Error from
        // the backend leaves the method instead of failing the future.
        CompletableFuture<OObject> completableFuture = new CompletableFuture<>();
        try {
            OObject result = getCrud().load(objectRef, userInfo);
            completableFuture.complete(result);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    @Override
    public CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef ref, UserInfo userInfo) {
        CompletableFuture<VersionedRef> completableFuture = new CompletableFuture<>();
        try {
            VersionedRef result = getCrud().revalidate(ref, userInfo);
            completableFuture.complete(result);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object,
                                             UserInfo userInfo) {
        CompletableFuture<OObject> completableFuture = new CompletableFuture<>();
        try {
            OObject result = getCrud().insert(objectRef, object, userInfo);
            completableFuture.complete(result);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    @Override
    public CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object,
                                             UserInfo userInfo) {
        // A non-null tid argument marks the update as part of an optimistic transaction. Only the
        // tid and object reach updatePrepared; objectRef and userInfo are not used on that path.
        String tid = req.getArgument("tid");
        if(tid != null) {
            // The transaction service's future is returned as is, without the wrapping or
            // exception catching used below.
            return transactionService.updatePrepared(tid, object);
        } else {
            CompletableFuture<OObject> completableFuture = new CompletableFuture<>();
            try {
                OObject result = getCrud().update(objectRef, object, userInfo);
                completableFuture.complete(result);
            } catch(Exception e) {
                completableFuture.completeExceptionally(e);
            }
            return completableFuture;
        }
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        String tid = req.getArgument("tid");
        if(tid != null) {
            // Inside a transaction the delete is passed on with just the tid and reference.
            // Without one, the CRUD delete runs immediately and the future completes with null.
            return transactionService.deletePrepared(tid, objectRef);
        } else {
            CompletableFuture<Void> completableFuture = new CompletableFuture<>();

            try {
                getCrud().delete(objectRef, userInfo);
                completableFuture.complete(null);
            } catch(Exception e) {
                completableFuture.completeExceptionally(e);
            }

            return completableFuture;
        }
    }

    @Override
    public CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef,
                                                    Update updateOperation, UserInfo userInfo) {
        String tid = req.getArgument("tid");
        if(tid != null) {
            // Transactional partial updates pass the tid, reference and update operation, but not
            // the user.
            return transactionService.partialUpdatePrepared(tid, objectRef, updateOperation);
        } else {
            CompletableFuture<OObject> completableFuture = new CompletableFuture<>();
            try {
                OObject object = getPartialUpdate().partialUpdate(objectRef, updateOperation, userInfo);
                completableFuture.complete(object);
            } catch(Exception e) {
                completableFuture.completeExceptionally(e);
            }
            return completableFuture;
        }
    }

    @Override
    public CompletableFuture<Long> conditionalUpdate(Bucket bucket, String condition, Update updateOperation,
                                                     UserInfo userInfo) {
        // Conditional updates never consult a tid; the future carries the number returned by the
        // conditional update service.
        CompletableFuture<Long> completableFuture = new CompletableFuture<>();
        try {
            Long result = getConditionalUpdate()
                    .conditionalUpdate(bucket, condition, updateOperation, userInfo);
            completableFuture.complete(result);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    @Override
    public Stream<? extends VersionedRef> query(Request req, Response res, Bucket bucket, String query, int start,
                                                int count, String sort, Optional<Boolean> eager,
                                                Optional<Boolean> hinted, UserInfo userInfo) throws RestException {
        // The requested count and start are normalised against maxResultSize before use, and the
        // limit is computed from start as well as count.
        int normalizedLimit = QueryUtils.normalizeLimit(count, start, maxResultSize);
        int normalizedOffset = QueryUtils.normalizeOffset(start, maxResultSize);

        Stream<? extends VersionedRef> result;

        // An absent eager flag counts as true, so by default full objects are returned, while
        // false switches to queryIds. The hinted flag, request and response are not used here.
        // Exceptions from the query service are not caught and leave the method directly.
        if(eager.orElse(true)) {
            result = getAdhocQuerys().query(bucket, query, normalizedOffset, normalizedLimit, sort,
                    maxQueryExecutionTime, -1, userInfo);
        } else {
            result = getAdhocQuerys().queryIds(bucket, query, normalizedOffset, normalizedLimit, sort,
                    maxQueryExecutionTime, -1, userInfo);
        }

        return result;
    }

    @Override
    public CompletableFuture<Long> count(Bucket bucket, String query, UserInfo userInfo) {
        CompletableFuture<Long> completableFuture = new CompletableFuture<>();
        try {
            Long result = getAdhocQuerys().count(bucket, query, maxQueryExecutionTime, userInfo);
            completableFuture.complete(result);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }
        return completableFuture;
    }

    @Override
    public CompletableFuture<Void> truncateBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();

        try {
            // Truncation runs synchronously, and the future completes with null only after it
            // returns.
            getCrud().truncateBucket(bucket);
            completableFuture.complete(null);
        } catch(Exception e) {
            completableFuture.completeExceptionally(e);
        }

        return completableFuture;
    }

    @Override
    public Stream<OObject> exportBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) throws RestException {
        // Export skips the future wrapping: the CRUD stream is returned as produced, and
        // exceptions propagate to the caller.
        return getCrud().exportBucket(bucket);
    }

    @Override
    public void importBucket(Request req, Response res, Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws RestException {
        // The data stream is handed to CRUD together with the user; this method neither consumes
        // nor closes it itself.
        getCrud().importBucket(bucket, data, userInfo);
    }
}
