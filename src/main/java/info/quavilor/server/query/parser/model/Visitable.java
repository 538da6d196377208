/*
 * The double-dispatch hook for query nodes. Implementations call the visitor overload for their
 * own class and may fail with QueryNotSupported.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

public interface Visitable {
    void accept(QueryVisitor visitor) throws QueryNotSupported;
}
