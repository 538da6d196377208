/*
 * Handles the collection of prepared queries: GET lists one link per prepared query id, and POST
 * prepares a new query from the request body and answers with its parameters. Both methods work
 * through the PreparedQuerys passed to the superclass and read back with getQuery().
 */
package info.quavilor.server.resource.query;

import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.ResourceSet;
import info.quavilor.server.resource.QueryResource;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;

public class Query extends QueryResource {

    @Inject
    public Query(PreparedQuerys query) {
        super(query);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        ResourceSet set = new ResourceSet();
        for (String qid : getQuery().listPreparedQueries()) {
            // Each link is the request URI, a slash and the id, so a request to /query that lists
            // ids a1 and b2 yields /query/a1 and /query/b2.
            set.add(request.getRequestURI() + "/" + qid);
        }
        response.sendEntity(set);
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        String qid = getQuery().prepareQuery(request.readEntity());
        // The Location path is always /query/ plus the new id, not built from the request URI as
        // the links in doGet are.
        response.setHeader(HttpHeader.LOCATION.asString(), "/query/"+qid);
        response.setStatus(HttpStatus.CREATED_201);
        response.sendEntity(getQuery().getParameters(qid));
    }
}
