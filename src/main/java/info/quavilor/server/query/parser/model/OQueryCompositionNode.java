/*
 * A filter node that pairs one FilterType with a list of child filters. Its toString labels it
 * OQueryComposition.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

import java.util.List;

public class OQueryCompositionNode implements OQueryFilter {

    private FilterType type;
    private List<OQueryFilter> filters;

    @Override
    public String toString() {
        return "OQueryComposition{" +
                "type=" + type +
                ", filters=" + filters +
                '}';
    }

    public OQueryCompositionNode(FilterType type, List<OQueryFilter> filters) {
        this.type = type;
        this.filters = filters;
    }

    public List<OQueryFilter> getFilters() {
        return filters;
    }

    @Override
    public boolean isCompositionFilter() {
        return true;
    }

    @Override
    public OQueryCompositionNode asCompositionFilter() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        // Dispatches only this node to the visitor and does not descend into the children. A
        // visitor that needs them must walk getFilters itself.
        visitor.visit(this);
    }

    public OQueryFilter.FilterType type() {
        return type;
    }
}
