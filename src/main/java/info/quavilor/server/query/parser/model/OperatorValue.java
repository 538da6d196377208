/*
 * An operator applied to an operand within a field filter, e.g. GT with an OQueryNumber. Its
 * toString labels it OQueryOperator.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

public class OperatorValue implements OQueryFilterValue {

    private OQueryFilter.FilterType type;
    private OQueryVal value;

    public OQueryFilter.FilterType type() {
        return type;
    }

    public OQueryVal value() {
        return value;
    }

    public OperatorValue(OQueryFilter.FilterType type, OQueryVal value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "OQueryOperator{" +
                "type=" + type +
                ", value=" + value +
                '}';
    }

    @Override
    public OperatorValue asOperator() {
        return this;
    }

    @Override
    public boolean isOperatorValue() {
        return true;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        // Visits only this node. The operand is reached through value(), not visited here.
        visitor.visit(this);
    }

}
