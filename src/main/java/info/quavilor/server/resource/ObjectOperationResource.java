/*
 * Serves reads, conditional revalidation, updates and deletes of a single object under a bucket
 * and object id. Each handler resolves the bucket, "oid" argument and version condition into an
 * ObjectRef through the OidResolverProvider, then hands it to the Stage together with the caller's
 * UserInfo. The Stage result is written to the response asynchronously.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.InvalidPermissionModification;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;

public abstract class ObjectOperationResource extends AclResource {

  /**
   * Stage that performs all the load, revalidate, update and delete work.
   */
  private final Stage stage;
  protected final OidResolverProvider oidResolverProvider;

  protected ObjectOperationResource(TokenService tokenService, Stage stage,
      OidResolverProvider oidResolverProvider) {
    super(tokenService);

    this.stage = stage;
    this.oidResolverProvider = oidResolverProvider;
  }

  public Stage getStage() {
    return stage;
  }

  @Override
  public CompletableFuture<Void> doGetAsync(final Request request, final Response response)
      throws RestException,
      IOException {

    // Any If-None-Match header switches GET to revalidation, which can answer 304.
    if (request.getHeader(HttpHeader.IF_NONE_MATCH.asString()) != null) {
      return doRevalidationAsync(request, response);
    }

    UserInfo userInfo = getUserInfo(request, response);

    Bucket bucket = request.getArgument("bucket");
    ObjectRef objectRef =
        oidResolverProvider
            .provide()
            .resolve(
                ObjectRef.of(bucket.getAsDB(), (ObjectId) request.getArgument("oid"),
                    getMatchVersion(request)));

    // The loaded object is sent as the entity once the future completes.
    CompletableFuture<OObject> future = getStage().load(request, response, objectRef, userInfo);
    return future.thenAccept(response::sendEntity);
  }

  protected CompletableFuture<Void> doRevalidationAsync(final Request request,
      final Response response) throws RestException {
    UserInfo userInfo = getUserInfo(request, response);

    // Every listed version must be concrete; "*" would match any version, so it is rejected.
    List<info.quavilor.common.typesystem.Version> versions = getNoneMatchVersion(request);
    for (info.quavilor.common.typesystem.Version version : versions) {
      if (version.isAny()) {
        throw new BadRequest("Resource can't be revalidated with *.");
      }
    }

    Bucket bucket = request.getArgument("bucket");
    ObjectRef objectRef =
        oidResolverProvider
            .provide()
            .resolve(
                ObjectRef.of(bucket.getAsDB(), (ObjectId) request.getArgument("oid"),
                    versions));

    // The Stage returns a full OObject when the stored object differs, which is sent; otherwise
    // 304 is sent with the current version as ETag.
    return getStage().revalidate(request, response, objectRef, userInfo)
        .thenAccept(object -> {
          if (object instanceof OObject) {
            response.sendEntity(object);
          } else {
            response.setStatus(304);
            response.setHeader(HttpHeader.ETAG.asString(), object.getVersion().getAsHeader());
          }
        });
  }

  @Override
  public CompletableFuture<Void> doPutAsync(final Request request, final Response response)
      throws RestException,
      IOException {

    // The body is parsed before the path is resolved, so its id can be compared with the path.
    OObject object = request.readEntity();

    Bucket bucket = request.getArgument("bucket");
    ObjectRef objectRef =
        oidResolverProvider
            .provide()
            .resolve(
                ObjectRef.of(bucket.getAsDB(), (ObjectId) request.getArgument("oid"),
                    getMatchVersion(request)));

    // The id in the body must match the id resolved from the path.
    if (!object.getId().equals(objectRef.getId())) {
      throw new BadRequest("The entity id is not equal to the requested path.");
    }

    // A "none" version means an unconditional update, which is refused for protected buckets.
    if (objectRef.getVersion().isNone() && ObjectRef.PROTECTED_BUCKETS.contains(objectRef
        .getBucket())) {
      throw new BadRequest("Force updates on protected buckets are not allowed");
    }

    UserInfo userInfo = getUserInfo(request, response);
    // The ACL in the new object must still grant the caller write permission, otherwise the update
    // is rejected.
    if (!object.getAcl().hasWritePermission(userInfo)) {
      throw new InvalidPermissionModification();
    }

    return getStage().update(request, response, objectRef, object, userInfo)
        .thenAccept(o -> response.sendEntity(o));
  }

  @Override
  public CompletableFuture<Void> doDeleteAsync(Request request, Response response)
      throws RestException,
      IOException {
    UserInfo userInfo = getUserInfo(request, response);

    Bucket bucket = request.getArgument("bucket");
    ObjectRef objectRef =
        oidResolverProvider
            .provide()
            .resolve(
                ObjectRef.of(bucket.getAsDB(), (ObjectId) request.getArgument("oid"),
                    getMatchVersion(request)));

    // A successful delete answers 204 with no body.
    return getStage().delete(request, response, objectRef, userInfo)
        .thenAccept(v -> response.setStatus(204));
  }

}
