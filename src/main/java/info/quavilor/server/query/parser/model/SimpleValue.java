/*
 * A bare value in a field filter, with no operator attached. It wraps exactly one OQueryVal.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

public class SimpleValue implements OQueryFilterValue {

    private OQueryVal value;

    public SimpleValue(OQueryVal value) {
        this.value = value;
    }

    public OQueryVal value() {
        return value;
    }

    @Override
    public boolean isSimpleValue() {
        return true;
    }

    @Override
    public SimpleValue asSimpleValue() {
        return this;
    }

    @Override
    public String toString() {
        return "SimpleValue{" +
                "value=" + value +
                '}';
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        // Dispatches only the wrapper. The wrapped value is not visited from here.
        visitor.visit(this);
    }
}
