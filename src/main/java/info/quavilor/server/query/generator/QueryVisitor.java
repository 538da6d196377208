/*
 * Declares a visitor over the parsed query model with one visit overload per class: filter and
 * composition nodes, operator and simple values, and the literal kinds array, date, number,
 * object, regex, string, boolean and null. Java picks the overload from the argument's static
 * type, so a caller must pass the concrete class for the right method to run. Every method may
 * throw QueryNotSupported, so an implementation can refuse a construct it cannot translate.
 */
package info.quavilor.server.query.generator;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.parser.model.OQueryArray;
import info.quavilor.server.query.parser.model.OQueryBool;
import info.quavilor.server.query.parser.model.OQueryCompositionNode;
import info.quavilor.server.query.parser.model.OQueryDate;
import info.quavilor.server.query.parser.model.OQueryFilterNode;
import info.quavilor.server.query.parser.model.OQueryNull;
import info.quavilor.server.query.parser.model.OQueryNumber;
import info.quavilor.server.query.parser.model.OQueryObject;
import info.quavilor.server.query.parser.model.OQueryRegex;
import info.quavilor.server.query.parser.model.OQueryString;
import info.quavilor.server.query.parser.model.OperatorValue;
import info.quavilor.server.query.parser.model.SimpleValue;

public interface QueryVisitor {

    void visit(OQueryFilterNode queryNode) throws QueryNotSupported;

    void visit(OQueryCompositionNode queryComposition) throws QueryNotSupported;

    void visit(OQueryArray queryArray) throws QueryNotSupported;

    void visit(OQueryDate queryDate) throws QueryNotSupported;

    void visit(OQueryNumber queryNumber) throws QueryNotSupported;

    void visit(OQueryObject queryObject) throws QueryNotSupported;

    void visit(OQueryRegex queryRegex) throws QueryNotSupported;

    void visit(OQueryString queryString) throws QueryNotSupported;

    void visit(OQueryBool queryBool) throws QueryNotSupported;

    void visit(OQueryNull queryNull) throws QueryNotSupported;

    /**
     * OperatorValue pairs a filter type with one value, as popOperator builds it; SimpleValue
     * wraps a bare value given without an operator.
     */
    void visit(OperatorValue oValue) throws QueryNotSupported;

    void visit(SimpleValue simpleValue) throws QueryNotSupported;
}
