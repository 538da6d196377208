/*
 * An error with the query-not-supported status code, carrying a message supplied by the caller.
 */
package info.quavilor.common.error;

import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

public class QueryNotSupported extends RestException {

    public QueryNotSupported(String message) {
        super(QuavilorStatusCodes.QUERY_NOT_SUPPORTED, message);
    }
}
