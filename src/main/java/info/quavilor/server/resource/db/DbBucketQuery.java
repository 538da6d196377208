/*
 * Serves bucket queries over GET and POST and sends whatever the stage's query call returns as the
 * response entity. Both handlers funnel into execQuery, which reads the bucket, paging and sort
 * arguments and the caller's user info; the handlers differ only in where the query text comes
 * from and how the eager and hinted flags are set.
 */
package info.quavilor.server.resource.db;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.stages.Stage;

import java.io.IOException;
import java.util.Optional;

public class DbBucketQuery extends AclResource {

  private final Stage stage;

  @Inject
  public DbBucketQuery(TokenService tokenService, Stage stage) {
    super(tokenService);
    this.stage = stage;
  }

  public Stage getStage() {
    return stage;
  }

  private void execQuery(String query, Optional<Boolean> eager, Optional<Boolean> hinted, Request request, Response response) throws RestException{
    Bucket bucket = request.getArgument("bucket");
    UserInfo userInfo = getUserInfo(request, response);

    // start and count are unboxed into int, so both arguments must be present or the assignment
    // throws a NullPointerException.
    int start = request.getArgument("start");
    int count = request.getArgument("count");
    String sort = request.getArgument("sort");

    response.sendEntity(getStage().query(request, response, bucket, query, start, count, sort, eager, hinted, userInfo));
  }

  @Override
  public void doGet(Request request, Response response) throws RestException, IOException {
    String query = request.getArgument("q");
    // An absent eager or hinted argument becomes Optional.empty rather than false.
    execQuery(query,
        Optional.ofNullable((Boolean) request.getArgument("eager")),
        Optional.ofNullable((Boolean) request.getArgument("hinted")),
        request,
        response);
  }

  @Override
  public void doPost(Request request, Response response) throws RestException, IOException {
    String query = request.readEntity();
    // POST takes the query from the body, always forces eager to true and leaves hinted unset.
    execQuery(query, Optional.of(true), Optional.empty(), request, response);
  }
}
