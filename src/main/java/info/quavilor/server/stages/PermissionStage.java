/*
 * Guards each storage operation with the bucket's access rules before handing it to the next
 * stage. After successful writes to the role bucket, it also renews the caller's short-life token.
 * Each asynchronous operation wraps its call to the next stage in a Supplier and passes it to a
 * with...Permission helper. The helper looks up the bucket ACL and returns an already failed
 * future if the request is denied or the bucket is unknown; only otherwise does it invoke the
 * supplier. Query, export and import return streams, so they throw PermissionDenied synchronously
 * instead. Truncate, export and import require an admin user rather than bucket rights.
 */
package info.quavilor.server.stages;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.Acl;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;
import info.quavilor.server.services.TokenService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionStage implements Stage {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionStage.class);
    /**
     * Stage that receives every call that passes the checks.
     */
    private Stage next;
    /**
     * Source of the per-bucket rules; every check in this class reads it through getAcl().
     */
    private Acl acl;
    /**
     * Used only to renew short-life tokens after writes on the role bucket.
     */
    private TokenService tokenService;

    /**
     * Both collaborators are pulled from the module once, at construction, and kept for the
     * stage's lifetime.
     */
    public PermissionStage(Module module, Stage nextStage) {
        next = nextStage;
        acl = module.moduleInstance(Schema.class);
        tokenService = module.moduleInstance(TokenService.class);
    }

    public Acl getAcl() {
        return acl;
    }

    @Override
    public Stage getNext() {
        return next;
    }

    @Override
    public CompletableFuture<OObject> load(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // Loading needs load permission on the reference's bucket; revalidate below uses the same
        // check.
        return withLoadPermission(objectRef.getBucket(), userInfo, () ->
                getNext().load(req, res, objectRef, userInfo));
    }

    @Override
    public CompletableFuture<VersionedRef> revalidate(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        return withLoadPermission(objectRef.getBucket(), userInfo, () ->
                getNext().revalidate(req, res, objectRef, userInfo));
    }

    @Override
    public CompletableFuture<OObject> insert(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        // Insert rights are checked against the object itself, not objectRef. Token renewal runs
        // only after the next stage succeeds, because thenApply is skipped when the future fails.
        return withInsertPermission(object, userInfo, () ->
                getNext().insert(req, res, objectRef, object, userInfo).thenApply(o -> {
                    renewShortLifeToken(res, objectRef, userInfo);
                    return o;
                }));
    }

    @Override
    public CompletableFuture<OObject> update(Request req, Response res, ObjectRef objectRef, OObject object, UserInfo userInfo) {
        // The downstream call plus token renewal is built once here, so both branches below share
        // it.
        Supplier<CompletableFuture<OObject>> doNext = () -> getNext().update(req, res, objectRef, object, userInfo).thenApply(o -> {
            renewShortLifeToken(res, objectRef, userInfo);
            return o;
        });

        return withUpdatePermission(object, userInfo, () -> {
            // An update with no version needs insert permission as well, and is refused for
            // reserved ids. Update permission is checked first, so a caller lacking both gets the
            // update denial. Example: a versionless update on a bucket that grants update but not
            // insert fails with the insert PermissionDenied.
            if (objectRef.getVersion().isNone()) {
                return withInsertPermission(object, userInfo, doNext);
            } else {
                return doNext.get();
            }
        });
    }

    @Override
    public CompletableFuture<Void> delete(Request req, Response res, ObjectRef objectRef, UserInfo userInfo) {
        // Checks delete rights on objectRef's bucket and also refuses reserved objects; see
        // withDeletePermission.
        return withDeletePermission(objectRef, userInfo, () ->
                getNext().delete(req, res, objectRef, userInfo).thenApply(o -> {
                    renewShortLifeToken(res, objectRef, userInfo);
                    return o;
                }));
    }

    @Override
    public CompletableFuture<OObject> partialUpdate(Request req, Response res, ObjectRef objectRef, Update updateOperation, UserInfo userInfo) {
        // Checked against objectRef's bucket. Unlike update, no insert check is made here even
        // when the reference has no version.
        return withUpdatePermission(objectRef, userInfo, () ->
                getNext().partialUpdate(req, res, objectRef, updateOperation, userInfo).thenApply(o -> {
                    renewShortLifeToken(res, objectRef, userInfo);
                    return o;
                }));
    }

    @Override
    public CompletableFuture<Long> conditionalUpdate(Bucket bucket, String condition, Update updateOperation, UserInfo userInfo) {
        // Needs query permission and then update permission on the bucket. The first failing check
        // decides the error, and the next stage is reached only if both pass.
        return withQueryPermission(bucket, userInfo, () ->
                withUpdatePermission(bucket, userInfo, () ->
                        getNext().conditionalUpdate(bucket, condition, updateOperation, userInfo)));
    }

    @Override
    public Stream<? extends VersionedRef> query(Request req, Response res, Bucket bucket, String query, int start, int count, String sort, Optional<Boolean> eager, Optional<Boolean> hinted, UserInfo userInfo) throws RestException {
        // Query returns a Stream rather than a future, so a denial is thrown directly. A
        // BucketNotFound from the ACL lookup is not caught here and propagates to the caller.
        if (!getAcl().getBucketAcl(bucket).hasQueryPermission(userInfo)) {
            throw new PermissionDenied("Query on " + bucket + " is not allowed.");
        }

        return getNext().query(req, res, bucket, query, start, count, sort, eager, hinted, userInfo);
    }

    @Override
    public CompletableFuture<Long> count(Bucket bucket, String query, UserInfo userInfo) {
        // Uses the same asynchronous query check as conditionalUpdate.
        return withQueryPermission(bucket, userInfo, () -> getNext().count(bucket, query, userInfo));
    }

    /**
     * Reports a denial or an unknown bucket as a failed future, the same channel as downstream
     * errors, rather than by throwing. The supplier is invoked only after the check passes, so the
     * next stage never runs for a refused request.
     */
    protected <T> CompletableFuture<T> withLoadPermission(Bucket bucket, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(bucket).hasLoadPermission(userInfo)) {
                return wrapException(new PermissionDenied("Load an object of " + bucket + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        return f.get();
    }

    /**
     * Besides bucket rights, rejects refs that ObjectRef.isReserved flags. The bucket check comes
     * first, so an unauthorized caller gets the bucket denial even for a reserved id.
     */
    protected <T> CompletableFuture<T> withInsertPermission(Ref ref, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(ref.getBucket()).hasInsertPermission(userInfo)) {
                return wrapException(new PermissionDenied("Insert an object of " + ref.getBucket() + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        if (ObjectRef.isReserved(ref)) {
            return wrapException(new PermissionDenied("Predefined object ids can't be inserted."));
        }

        return f.get();
    }

    /**
     * Reads the bucket from the ref; the Bucket overload below performs the same check for
     * operations that have no single object.
     */
    protected <T> CompletableFuture<T> withUpdatePermission(Ref ref, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(ref.getBucket()).hasUpdatePermission(userInfo)) {
                return wrapException(new PermissionDenied("Update on" + ref.getBucket() + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        return f.get();
    }

    protected <T> CompletableFuture<T> withUpdatePermission(Bucket bucket, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(bucket).hasUpdatePermission(userInfo)) {
                return wrapException(new PermissionDenied("Update on" + bucket + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        return f.get();
    }

    /**
     * As with insert, bucket rights are checked first and reserved refs are refused afterwards.
     */
    protected <T> CompletableFuture<T> withDeletePermission(Ref ref, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(ref.getBucket()).hasDeletePermission(userInfo)) {
                return wrapException(new PermissionDenied("Deletion on " + ref.getBucket() + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        if (ObjectRef.isReserved(ref)) {
            return wrapException(new PermissionDenied("Predefined objects can't be deleted."));
        }

        return f.get();
    }

    /**
     * Asynchronous counterpart of the check inside query.
     */
    protected <T> CompletableFuture<T> withQueryPermission(Bucket bucket, UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        try {
            if (!getAcl().getBucketAcl(bucket).hasQueryPermission(userInfo)) {
                return wrapException(new PermissionDenied("Query on " + bucket + " is not allowed."));
            }
        } catch (BucketNotFound bucketNotFound) {
            return wrapException(bucketNotFound);
        }

        return f.get();
    }


    /**
     * Only writes on the role bucket by a signed, non-anonymous user trigger renewal, which writes
     * the new token onto the response. Checked errors are rethrown as CompletionException because
     * this runs inside thenApply, so the caller's future completes exceptionally.
     */
    private void renewShortLifeToken(Response response, ObjectRef ref, UserInfo userInfo) {
        if (ref.getBucket().equals(Bucket.ROLE)) {
            try {
                if (userInfo.isSigned() && !userInfo.isAnonymous()) {
                    tokenService.renewShortLife(userInfo.asSigned(), response);
                }
            } catch (BadCredentials | BadRequest e) {
                throw new CompletionException(e);
            }

        }
    }

    /**
     * Builds an already failed future, so denials fit the asynchronous return type without
     * throwing.
     */
    private <T> CompletableFuture<T> wrapException(RestException e) {
        CompletableFuture<T> completableFuture = new CompletableFuture<>();
        completableFuture.completeExceptionally(e);
        return completableFuture;
    }

    /**
     * Only the admin flag counts here; bucket ACLs are not consulted.
     */
    protected <T> CompletableFuture<T> asAdmin(UserInfo userInfo, Supplier<CompletableFuture<T>> f) {
        if (!userInfo.isAdmin()) {
            return wrapException(new PermissionDenied("Permission denied. You need admin rights."));
        }

        return f.get();
    }


    @Override
    public CompletableFuture<Void> truncateBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) {
        return asAdmin(userInfo, () -> getNext().truncateBucket(req, res, bucket, userInfo));
    }

    @Override
    public Stream<OObject> exportBucket(Request req, Response res, Bucket bucket, UserInfo userInfo) throws RestException {
        // Stream-returning admin operations check the flag inline and throw, because asAdmin works
        // only with futures.
        if (!userInfo.isAdmin()) {
            throw new PermissionDenied("Permission denied. You need admin rights.");
        }
        return getNext().exportBucket(req, res, bucket, userInfo);
    }

    @Override
    public void importBucket(Request req, Response res, Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws RestException {
        if (!userInfo.isAdmin()) {
            throw new PermissionDenied("Permission denied. You need admin rights.");
        }
        getNext().importBucket(req, res, bucket, data, userInfo);
    }
}
