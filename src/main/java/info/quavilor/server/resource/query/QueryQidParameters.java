/*
 * Answers GET with the parameter map of the prepared query named by the qid argument, the same map
 * that POST on the collection returns and that QueryQidResult uses to bind values.
 */
package info.quavilor.server.resource.query;

import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.QueryResource;

import java.io.IOException;

public class QueryQidParameters extends QueryResource {

    @Inject
    public QueryQidParameters(PreparedQuerys query) {
        super(query);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        response.sendEntity(getQuery().getParameters((String) request.getArgument("qid")));
    }
}
