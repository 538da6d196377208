package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * A prepared or real-time query that no longer exists.
 */
public class QueryDisposed extends RestException {

    public QueryDisposed(String message) {
        super(QuavilorStatusCodes.QUERY_DISPOSED, message);
    }
}
