/*
 * Defines a chain of processing stages for storage operations, in which each stage may act on a
 * call and then forward it. Every operation has a default that passes the same arguments to
 * getNext(), so an implementation overrides only the operations it intercepts, as the permission
 * and queuing stages do. Operations return futures, except query, export and import, which work
 * with streams and may throw RestException directly.
 */
package info.quavilor.server.stages;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface Stage {
    /**
     * The stage a call is forwarded to. A stage whose getNext returns null must override every
     * operation it can receive, because each default calls a method on the result.
     */
    Stage getNext();

    default CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        return getNext().load(req, res, objectRef, userInfo);
    }

    default CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        return getNext().revalidate(req, res, objectRef, userInfo);
    }

    default CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        return getNext().insert(req, res, objectRef, object, userInfo);
    }

    default CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        return getNext().update(req, res, objectRef, object, userInfo);
    }

    default CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        return getNext().delete(req, res, objectRef, userInfo);
    }

    default CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef, Update updateOperation, UserInfo userInfo) {
        return getNext().partialUpdate(req, res, objectRef, updateOperation, userInfo);
    }

    default CompletableFuture<Long> conditionalUpdate(Bucket bucket, String condition, Update updateOperation, UserInfo userInfo) {
        return getNext().conditionalUpdate(bucket, condition, updateOperation, userInfo);
    }

    /**
     * The default forwards paging, sort and the optional eager and hinted flags exactly as given,
     * without reading them.
     */
    default Stream<? extends VersionedRef> query(Request req, Response res, Bucket bucket, String query, int start, int count, String sort, Optional<Boolean> eager, Optional<Boolean> hinted, UserInfo userInfo) throws RestException {
        return getNext().query(req, res, bucket, query, start, count, sort, eager, hinted, userInfo);
    }

    default CompletableFuture<Long> count(Bucket bucket, String query, UserInfo userInfo) {
        return getNext().count(bucket, query, userInfo);
    }

    default CompletableFuture<Void> truncateBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) {
        return getNext().truncateBucket(req, res, bucket, userInfo);
    }

    /**
     * Stream-based, so failures appear as a thrown RestException rather than as a failed future.
     */
    default Stream<OObject> exportBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) throws RestException {
        return getNext().exportBucket(req, res, bucket, userInfo);
    }

    /**
     * Has no result; the default forwards the data stream to the next stage without consuming it.
     */
    default void importBucket(Request req, Response res, Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws RestException {
        getNext().importBucket(req, res, bucket, data, userInfo);
    }
}
