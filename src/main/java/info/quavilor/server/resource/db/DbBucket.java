/*
 * Bucket-level data endpoint. GET exports the bucket's objects for the user, PUT imports a stream
 * of objects, DELETE truncates the bucket and POST inserts one object. All work is delegated to
 * the shared Stage, with the user taken from the request, and export and import first set the
 * hidden_fields argument. GET and PUT run synchronously from their async hooks, while DELETE and
 * POST return the Stage's future. New objects get an id from the OID resolver before they reach
 * the Stage.
 */
package info.quavilor.server.resource.db;

import com.google.common.base.Strings;

import info.quavilor.common.error.InvalidPermissionModification;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.ObjectOperationResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jetty.http.HttpHeader;

public class DbBucket extends ObjectOperationResource {

    /**
     * Runs the keep-alive task during PUT imports.
     */
    private final ScheduledExecutorService scheduledExecutor;

    @Inject
    public DbBucket(TokenService tokenService, Stage stage, OidResolverProvider oidResolverProvider, ScheduledExecutorService scheduledExecutor) {
        super(tokenService, stage, oidResolverProvider);
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Delegates to the blocking doGet and returns null instead of a future; the entity has already
     * been sent when it returns.
     */
    @Override
    public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
        doGet(request, response);
        return null;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        Bucket bucket = request.getArgument("bucket");
        UserInfo userInfo = getUserInfo(request, response);

        // Set before the export so the Stage receives the hidden_fields flag along with the
        // request.
        request.setArgument("hidden_fields", true);
        Stream<OObject> objectStream = getStage().exportBucket(request, response, bucket, userInfo);
        response.sendEntity(objectStream);
    }

    @Override
    public CompletableFuture<Void> doPutAsync(Request request, Response response) throws RestException, IOException {
        doPut(request, response);
        return null;
    }

    @Override
    public void doPut(Request request, Response response) throws RestException, IOException {
        Bucket bucket = request.getArgument("bucket");
        UserInfo userInfo = getUserInfo(request, response);
        request.setArgument("hidden_fields", true);
        Stream<OObject> data = request.readEntity();

        // The stream is lazy. Nulls and reserved refs are dropped, and new ids are resolved, only
        // as importBucket consumes objects, so resolver calls happen during the import rather than
        // here.
        data = data
                .filter(o -> o != null && !ObjectRef.isReserved(o.getRef()))
                .map(o -> {
                    if (o.getId().isNew()) {
                        ObjectRef ref = oidResolverProvider.provide().resolve(o.getRef());
                        o.setId(ref.getId());
                    }
                    return o;
                });

        // 204 is the answer for a quick import; the keep-alive task switches it to 200 the first
        // time it writes.
        response.setStatus(204);

        ScheduledFuture<?> schedule = null;
        try {
            // periodically write a blank to keep the connection alive during a long import
            schedule = scheduledExecutor.scheduleWithFixedDelay(() -> {
                try {
                    // After the first blank the response is committed, so the status sent to the
                    // client is 200. For example, an import lasting 40 seconds sends blanks at
                    // about 15 and 30 seconds.
                    response.setStatus(200);
                    response.setContentType("text/plain");
                    response.getWriter().print(" ");
                    response.getWriter().flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }


            }, 15, 15, TimeUnit.SECONDS);

            getStage().importBucket(request, response, bucket, data, userInfo);
        } catch (Exception e) {
            if (schedule != null) {
                schedule.cancel(true);
                // Once a keep-alive blank has gone out the status line is already sent, so the
                // error can only be reported as a body after the spaces. Before that point the
                // exception is rethrown for normal error handling.
                if (response.isCommitted()) {
                    response.sendEntity(RestException.of(e));
                } else
                    throw e;
            }
        } finally {
            // Cancelled on success as well, so the task stops writing once the import ends.
            if (schedule != null)
                schedule.cancel(true);
        }
    }

    /**
     * Truncation runs in the Stage and its future is returned as is; no body is set here.
     */
    @Override
    public CompletableFuture<Void> doDeleteAsync(Request request, Response response) throws RestException, IOException {
        Bucket bucket = request.getArgument("bucket");
        UserInfo userInfo = getUserInfo(request, response);
        return getStage().truncateBucket(request, response, bucket, userInfo);
    }

    @Override
    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        OObject object = request.readEntity();

        // Protected buckets accept no inserts at all, and special buckets accept only
        // server-assigned ids. Both checks run before the user is looked up.
        if (ObjectRef.PROTECTED_BUCKETS.contains(object.getBucket()))
            throw new BadRequest("Insertions of " + object.getBucket() + " objects are not allowed.");

        if (ObjectRef.SPECIAL_BUCKETS.contains(object.getBucket()) && !object.getId().isNew())
            throw new BadRequest("Custom IDs for " + object.getBucket() + " are not allowed.");

        UserInfo userInfo = getUserInfo(request, response);
        // The submitted ACL must grant the caller write access; otherwise the insert fails with
        // InvalidPermissionModification.
        if (!object.getAcl().hasWritePermission(userInfo))
            throw new InvalidPermissionModification();

        // An id is resolved only when the object is new and the class ACL grants insert
        // permission. Otherwise the object goes to insert with its id unchanged.
        if (object.getId().isNew() && object.getClassSchema().getAcl().hasInsertPermission(userInfo)) {
            ObjectRef ref = oidResolverProvider.provide().resolve(object.getRef());
            object.setId(ref.getId());
        }

        ObjectRef objectRef = object.getRef();
        return getStage().insert(request, response, objectRef, object, userInfo)
                .thenAccept(o -> {
                    // Multipart form posts get a bare 204. Other requests get 201, a Location
                    // header with the object's path and the stored object as body. A missing
                    // Content-Type counts as non-form through nullToEmpty.
                    boolean isFormData = Strings.nullToEmpty(request.getContentType()).contains("multipart/form-data");
                    if (isFormData) {
                        response.setStatus(204);
                    } else {
                        response.setStatus(201);
                        response.setHeader(HttpHeader.LOCATION.asString(), o.getAsPath());
                        response.sendEntity(o);
                    }
                });
    }
}
