/*
 * Declares the contract for turning a filter string, a paging window and a sort string into an
 * OQuery tree.
 */
package info.quavilor.server.query.parser;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.parser.model.OQuery;

public interface QueryParser {

    OQuery parse(String filter, int start, int count, String sort) throws QueryNotSupported;

}
