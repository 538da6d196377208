/*
 * Answers GET with what PreparedQuerys.getQuery returns for the prepared query named by the qid
 * argument, alongside the parameters and result resources for the same id.
 */
package info.quavilor.server.resource.query;

import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.QueryResource;

import java.io.IOException;

public class QueryQidSource extends QueryResource {

    @Inject
    public QueryQidSource(PreparedQuerys query) {
        super(query);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        response.sendEntity(getQuery().getQuery((String) request.getArgument("qid")));
    }
}
