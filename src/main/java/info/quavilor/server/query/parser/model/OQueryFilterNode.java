/*
 * A filter on one named field. It holds the list of values applied to that field, each either a
 * bare value or an operator with an operand. Its toString labels it OQueryValueFilter.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

import java.util.List;

public class OQueryFilterNode implements OQueryFilter {

    private String field;
    private List<OQueryFilterValue> filters;

    public OQueryFilterNode(String field, List<OQueryFilterValue> filters) {
        this.field = field;
        this.filters = filters;
    }

    public String field() {
        return field;
    }

    @Override
    public boolean isValueFilter() {
        return true;
    }

    @Override
    public OQueryFilterNode asValueFilter() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        // Visits only this node. The field's values are reached through filters(), not by
        // recursion here.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "OQueryValueFilter{" +
                "field='" + field + '\'' +
                ", filters=" + filters +
                '}';
    }

    public List<OQueryFilterValue> filters() {
        return filters;
    }
}
