/*
 * Answers GET on a single prepared query by sending whatever listSubResources builds from the
 * request; PreparedQuerys itself is not consulted here.
 */
package info.quavilor.server.resource.query;

import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.QueryResource;

import java.io.IOException;

public class QueryQid extends QueryResource {

    @Inject
    public QueryQid(PreparedQuerys query) {
        super(query);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        response.sendEntity(listSubResources(request));
    }
}
