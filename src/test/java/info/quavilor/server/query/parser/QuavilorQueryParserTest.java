/*
 * Drives QuavilorQueryParser directly, without a server, and compares the toString of the parsed
 * filter list with expected text, so a change to the model classes' toString output changes these
 * tests. Well-formed queries are checked for their filters in source order, for the flags of a
 * parsed regex, and for start, count and sort being passed through into the query. A list of
 * malformed or unsupported queries must each throw QueryNotSupported.
 */
package info.quavilor.server.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.parser.model.OQuery;
import info.quavilor.server.query.parser.model.OQueryFilterNode;
import info.quavilor.server.query.parser.model.OQueryRegex;
import info.quavilor.server.query.parser.model.SimpleValue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The query language of QuavilorQueryParser; ' stands for " in the queries written here.
 */
class QuavilorQueryParserTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each method gets its own
     * parser.
     */
    private final QuavilorQueryParser parser = new QuavilorQueryParser();

    /**
     * Every ' becomes ", so a query written here can't hold a literal single quote; start 0, count
     * -1 and no sort.
     */
    private String parse(String query) throws QueryNotSupported {
        return parser.parse(query.replace('\'', '"'), 0, -1, null).filters().toString();
    }

    @Test
    void queriesParseIntoFiltersInSourceOrder() throws QueryNotSupported {
        // An empty object gives no filters.
        assertEquals("[]", parse("{ }"));
        // Two operators on one field stay in one filter in their written order, and 9.5 stays a
        // decimal.
        assertEquals("[OQueryValueFilter{field='name', filters=[SimpleValue{value=\"Ada\"}]}, "
                + "OQueryValueFilter{field='goals', filters=[OQueryOperator{type=$gt, value=3}, OQueryOperator{type=$lte, value=9.5}]}]",
                parse("{'name': 'Ada', 'goals': {'$gt': 3, '$lte': 9.5}}"));
        // -1.5e2 comes out as -150, and $in keeps values of mixed types.
        assertEquals("[OQueryComposition{type=$or, filters=[OQueryValueFilter{field='a', filters=[SimpleValue{value=-150}]}, "
                + "OQueryValueFilter{field='b', filters=[OQueryOperator{type=$in, value=[1, \"x\"]}]}]}]",
                parse("{'$or': [{'a': -1.5e2}, {'b': {'$in': [1, 'x']}}]}"));
        // The $date value is printed as 2020-01-02T03:04, without its zero seconds.
        assertEquals("[OQueryValueFilter{field='a', filters=[OQueryOperator{type=$mod, value=[4, 1]}, OQueryOperator{type=$exists, value=true}]}, "
                + "OQueryValueFilter{field='n', filters=[SimpleValue{value=null}]}, OQueryValueFilter{field='d', filters=[SimpleValue{value=2020-01-02T03:04}]}]",
                parse("{'a': {'$mod': [4, 1], '$exists': true}, 'n': null, 'd': {'$date': '2020-01-02T03:04:00'}}"));
        // an element of several clauses (or none) is their $and
        assertEquals("[OQueryValueFilter{field='x', filters=[SimpleValue{value=1}]}, OQueryComposition{type=$or, filters=["
                + "OQueryComposition{type=$and, filters=[OQueryValueFilter{field='a', filters=[SimpleValue{value=1}]}, "
                + "OQueryValueFilter{field='b', filters=[SimpleValue{value=2}]}]}, OQueryComposition{type=$and, filters=[]}]}]",
                parse("{'x': 1, '$or': [{'a': 1, 'b': 2}, {}]}"));
        // The first filter's first entry is a SimpleValue holding an OQueryRegex; option "m" turns
        // into Pattern.MULTILINE.
        Pattern regex = ((OQueryRegex) ((SimpleValue) ((OQueryFilterNode) parser.parse("{\"a\": {\"$regex\": \"^x\", \"$options\": \"m\"}}",
                0, -1, null).filters().get(0)).filters().get(0)).value()).getValue();
        assertEquals(Pattern.MULTILINE, regex.flags());

        // Start 5 and count 10 come back as given, and the sort stays the raw JSON string.
        OQuery query = parser.parse("{}", 5, 10, "{\"a\":1}");
        assertEquals("5 10 {\"a\":1}", query.start() + " " + query.count() + " " + query.sort());
    }

    @Test
    void malformedAndUnsupportedQueriesAreRefused() {
        // Missing value, unclosed object, unknown operator, $where, a string value starting with
        // $, non-JSON text and the "i" regex option are all refused.
        for (String query : new String[] {"{'a': }", "{'a': 1", "{'a': {'$foo': 1}}", "{'$where': 'true'}", "{'a': '$b'}", "a=1", "{'a': {'$regex': 'x', '$options': 'i'}}"}) {
            assertThrows(QueryNotSupported.class, () -> parse(query), query);
        }
    }
}
