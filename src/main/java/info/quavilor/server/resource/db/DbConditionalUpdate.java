/*
 * Runs a conditional update on a bucket and reports the number of updated objects the stage
 * yields. The bucket and condition come from request arguments and the Update operation from the
 * body, and the caller's user info is resolved before anything is read.
 */
package info.quavilor.server.resource.db;

import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.OidResolverProvider;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.ObjectOperationResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbConditionalUpdate extends ObjectOperationResource {

  @Inject
  public DbConditionalUpdate(TokenService tokenService, Stage stage,
      OidResolverProvider oidResolverProvider) {
    super(tokenService, stage, oidResolverProvider);
  }

  public CompletableFuture<Void> doPostAsync(Request request, Response response)
      throws RestException, IOException {
    UserInfo userInfo = getUserInfo(request, response);

    Bucket bucket = request.getArgument("bucket");
    String condition = request.getArgument("q");
    Update updateOperation = request.readEntity();

    return getStage()
        .conditionalUpdate(bucket, condition, updateOperation, userInfo)
        .thenAccept(updatedObjectCount -> {
          JsonObject json = new JsonObject();
          json.addProperty("updatedObjects", updatedObjectCount);
          response.sendEntity(json);
        });
  }
}
