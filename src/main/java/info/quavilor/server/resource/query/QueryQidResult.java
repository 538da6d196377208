/*
 * Runs a prepared query. For each declared parameter it reads the request parameter of the same
 * name and converts it according to that parameter's schema entry. It then passes the resulting
 * array, with the start and count arguments, to executePreparedQuery and sends back the list of
 * object references.
 */
package info.quavilor.server.resource.query;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.QueryResource;

import java.util.List;
import java.util.Map;

public class QueryQidResult extends QueryResource {

    private final ConverterService converterService;
    private final Schema schema;

    @Inject
    public QueryQidResult(PreparedQuerys query, ConverterService converterService, Schema schema) {
        super(query);
        this.converterService = converterService;
        this.schema = schema;
    }

    public ConverterService getConverterService() {
        return converterService;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException {
        String qid = request.getArgument("qid");
        Map<String, Bucket> qparams = getQuery().getParameters(qid);
        int i=0;
        // params holds one value per declared parameter, in the map's iteration order; that order
        // is the only link between parameter names and positions in the array.
        Object[] params = new Object[qparams.size()];
        for(Map.Entry<String, Bucket> entry : qparams.entrySet()){
            String value = request.getParameter(entry.getKey());
            // A missing request parameter fails the whole request with BadRequest before the query
            // runs; an empty string passes this check and is converted as it is.
            if(value==null)
                throw new BadRequest("Missing argument "+entry.getKey());
            DBSchema dbSchema = schema.get(entry.getValue());
            // Parameters whose schema is a class take an object reference parsed from the text;
            // any other type is converted by the ConverterService to that type's native class.
            if(dbSchema.isClass()){
                params[i++] = ObjectRef.parse(value);
            }else{
                params[i++] = getConverterService().toObject(request, dbSchema.asType().getNativeClass(), value);
            }
        }

        // start and count come from the request arguments, not from the query parameters, and are
        // passed unchanged as paging bounds.
        int start = request.getArgument("start");
        int count = request.getArgument("count");
        List<ObjectRef> result = getQuery().executePreparedQuery(qid,start,count,params);
        response.sendEntity(result);

    }
}
