/*
 * One entry of a field filter: a bare value or an operator with an operand. value() gives the
 * operand in either case, and the is and as pairs narrow safely to the concrete kind.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.server.query.parser.Util;

public interface OQueryFilterValue extends Visitable {
    OQueryVal value();

    default boolean isOperatorValue(){
        return false;
    }
    default boolean isSimpleValue(){
        return false;
    }

    default OperatorValue asOperator() {
        // Defaults throw a RuntimeException unless the implementing class overrides them for its
        // own kind.
        throw new RuntimeException(Util.typeErrorMessage(OperatorValue.class, getClass()));
    }
    default SimpleValue asSimpleValue() {
        throw new RuntimeException(Util.typeErrorMessage(SimpleValue.class, getClass()));
    }
}
