/*
 * Base for query resources that hold the prepared query store and reject any request naming a
 * closed query before normal method dispatch.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.QueryDisposed;
import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;

import java.io.IOException;

public abstract class QueryResource extends BaseResource {

  private final PreparedQuerys query;

  protected QueryResource(PreparedQuerys query) {
    super();
    this.query = query;
  }

  public PreparedQuerys getQuery() {
    return query;
  }

  @Override
  public void service(Request request, Response response) throws RestException, IOException {
    String qid = request.getArgument("qid");
    // A closed query fails before any method handler runs; /query itself has no qid.
    if (qid != null && query.isClosed(qid)) {
      throw new QueryDisposed(qid);
    }
    // Dispatch to the method handlers only runs once the closed-query check passes.
    super.service(request, response);
  }

}
