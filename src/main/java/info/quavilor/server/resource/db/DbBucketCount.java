/*
 * Counts the objects in the bucket argument that match a query for the authenticated user, and
 * replies with a JSON object holding the total. GET reads the query from the q argument and POST
 * reads it from the request body. Both go through execQuery, which hands bucket, query and user to
 * Stage.count and writes the result when its future completes.
 */
package info.quavilor.server.resource.db;

import com.google.gson.JsonObject;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class DbBucketCount extends AclResource {
    private final Stage stage;

    @Inject
    public DbBucketCount(TokenService tokenService, Stage stage) {
        super(tokenService);
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    private CompletableFuture<Void> execQuery(String query, Request request, Response response) throws BadCredentials, BadRequest, Unauthorized {
        Bucket bucket = request.getArgument("bucket");
        UserInfo userInfo = getUserInfo(request, response);

        // The count is wrapped as a single property, so a count of 42 becomes {"count":42}. The
        // returned future completes only after the entity is sent.
        return getStage().count(bucket, query, userInfo).thenAccept(count -> {
            JsonObject json = new JsonObject();
            json.addProperty("count", count);
            response.sendEntity(json);
        });
    }

    @Override
    public CompletableFuture<Void> doGetAsync(Request request, Response response) throws RestException, IOException {
        String query = request.getArgument("q");
        return execQuery(query, request, response);
    }

    @Override
    public CompletableFuture<Void> doPostAsync(Request request, Response response) throws RestException, IOException {
        // Same path as GET; only the source of the query text differs.
        String query = request.readEntity();
        return execQuery(query, request, response);
    }
}
