/*
 * Holds one parsed query: a list of top-level filters, plus start, count and sort values that are
 * stored and returned unchanged. accept is the entry point for a QueryVisitor. It walks the
 * filters in list order and lets each filter dispatch itself.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

import java.util.List;

import pl.touk.throwing.ThrowingConsumer;
import pl.touk.throwing.exception.WrappedException;

public class OQuery {

    private final List<OQueryFilter> filters;
    private final int start;
    private final int count;
    private final String sort;

    public OQuery(List<OQueryFilter> filters, int start, int count, String sort) {
        this.filters = filters;
        this.start = start;
        this.count = count;
        this.sort = sort;
    }

    public int start() {
        return start;
    }

    public int count() {
        return count;
    }

    public String sort() {
        return sort;
    }

    public List<OQueryFilter> filters() {
        return filters;
    }

    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        try {
            // Visitor callbacks throw the checked QueryNotSupported, which a plain Consumer cannot
            // do. ThrowingConsumer.unchecked wraps the exception in a WrappedException, and the
            // catch below unwraps the cause. A QueryNotSupported from any filter therefore reaches
            // the caller as itself, and the remaining filters are not visited.
            filters.forEach(ThrowingConsumer.unchecked(oQueryFilter -> oQueryFilter.accept(visitor)));
        } catch (WrappedException e) {
            throw (QueryNotSupported) e.getCause();
        }
    }
}
