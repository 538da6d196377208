/*
 * Parses a JSON-like filter text into OQueryFilter objects with parboiled rules. Rules push model
 * objects onto parboiled's value stack and later actions pop them to build parents: a leaf pushes
 * an OQueryFilterNode, a composition gathers its elements' filters, and Query drains the stack
 * into the top-level list. Grammar errors and the rejected $where, $text and $comment clauses all
 * end as QueryNotSupported from the public parse method.
 */
package info.quavilor.server.query.parser;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.parser.model.OQuery;
import info.quavilor.server.query.parser.model.OQueryArray;
import info.quavilor.server.query.parser.model.OQueryBool;
import info.quavilor.server.query.parser.model.OQueryCompositionNode;
import info.quavilor.server.query.parser.model.OQueryDate;
import info.quavilor.server.query.parser.model.OQueryFilter;
import info.quavilor.server.query.parser.model.OQueryFilterNode;
import info.quavilor.server.query.parser.model.OQueryFilterValue;
import info.quavilor.server.query.parser.model.OQueryNull;
import info.quavilor.server.query.parser.model.OQueryNumber;
import info.quavilor.server.query.parser.model.OQueryObject;
import info.quavilor.server.query.parser.model.OQueryRegex;
import info.quavilor.server.query.parser.model.OQueryString;
import info.quavilor.server.query.parser.model.OQueryVal;
import info.quavilor.server.query.parser.model.OperatorValue;
import info.quavilor.server.query.parser.model.SimpleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.parboiled.BaseParser;
import org.parboiled.Context;
import org.parboiled.Parboiled;
import org.parboiled.Rule;
import org.parboiled.annotations.BuildParseTree;
import org.parboiled.annotations.DontLabel;
import org.parboiled.annotations.SuppressNode;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;
import org.parboiled.support.ValueStack;
import org.parboiled.support.Var;

@BuildParseTree
public class QuavilorQueryParser extends BaseParser<Object> implements QueryParser {


    private Optional<List<OQueryFilter>> parse(final char[] query) throws QueryNotSupported {
        return parseQuery(query);
    }

    private Optional<List<OQueryFilter>> parseQuery(final char[] query) throws QueryNotSupported {
        try {
            // Rules only run on an instance built by Parboiled.createParser, which rewrites the
            // action expressions, so a fresh parser is made for each query.
            QuavilorQueryParser parser = Parboiled.createParser(QuavilorQueryParser.class);
            ParsingResult<?> result = new ReportingParseRunner(parser.Query()).run(query);

            if (result.hasErrors()) {
                throw new QueryNotSupported(ErrorUtils.printParseErrors(result));
            }

            // resultValue is the top of the value stack, which Query leaves holding the list from
            // collectFilters; a null gives an empty Optional.
            return Optional.ofNullable((List<OQueryFilter>) result.resultValue);
        } catch (RuntimeException e) {
            // Runtime exceptions from actions, such as error(), number parsing or Pattern.compile,
            // become QueryNotSupported here.
            throw new QueryNotSupported(e.getMessage());
        }
    }

    public Rule Query() {
        // Leading whitespace is taken here because each token rule only swallows whitespace after
        // itself; EOI rejects text after the closing brace.
        return Sequence(WS(), Expression(), push(collectFilters()), EOI);
    }

    Rule Expression() {
        // Each clause leaves exactly one filter and Expression pushes nothing of its own, so
        // {"a":1,"b":2} leaves two filters for the caller to gather.
        return Sequence(OBRACE, ZeroOrMore(Sequence(Clause(), ZeroOrMore(COMMA, Clause()))), CBRACE);
    }

    Rule Clause() {
        // Leaf comes last because its field name is a STRING, which refuses a $ prefix, so
        // operator keys must be taken by their own rules first.
        return FirstOf(Composition(), Where(), Comment(), Text(), Leaf());
    }


    Rule Composition() {
        final Var<String> op = new Var<>();
        final Var<List<OQueryFilter>> expressions = new Var<>(new ArrayList<OQueryFilter>());

        // Example: {"$or":[{"a":1},{"b":2}]} reads the operator text, then the list Expressions
        // pushes, and builds one composition node holding the two leaf filters.
        return Sequence(
                CompositionOp(),
                op.set(popString()),
                COLON, OBRACKET, Expressions(), expressions.set(popExpressions()), CBRACKET,
                push(new OQueryCompositionNode(OQueryFilter.FilterType.typeFor(op.get()), expressions.get()))
        );
    }

    /**
     * The stack size is saved before each element so popElement takes exactly what that element
     * pushed, e.g. [{"a":1,"b":2},{"c":3}] yields an AND of a and b, then the c leaf.
     */
    Rule Expressions() {
        final Var<List<OQueryFilter>> expressions = new Var<>(new ArrayList<>());
        final Var<Integer> stackSize = new Var<>();
        return Sequence(
                stackSize.set(getContext().getValueStack().size()), Expression(),
                expressions.get().add(popElement(stackSize.get())),
                ZeroOrMore(Sequence(COMMA, stackSize.set(getContext().getValueStack().size()), Expression(),
                        expressions.get().add(popElement(stackSize.get())))),
                push(expressions.get())
        );
    }

    Rule Leaf() {
        final Var<String> field = new Var<>();
        final Var<List<OQueryFilterValue>> operators = new Var<>();

        // Value leaves either a list of OperatorValue or one SimpleValue, and popFilterValues
        // turns both into a list.
        return Sequence(
                STRING(), field.set(popString()),
                COLON, Value(), operators.set(popFilterValues()),
                push(new OQueryFilterNode(field.get(), operators.get()))
        );
    }

    Rule Value() {
        // The operator form is tried first, so {"$gt":1} becomes operators, while a plain object,
        // date or regex falls through to LeafValue and is wrapped as a SimpleValue.
        return FirstOf(
                OperatorExpression(),
                Sequence(LeafValue(), push(new SimpleValue(popQueryVal())))
        );
    }

    Rule OperatorExpression() {
        return Sequence(OBRACE, Operators(), CBRACE);
    }

    Rule Operators() {
        final Var<List<OperatorValue>> operators = new Var<>(new ArrayList<>());

        // Each Operator leaves its operator text and value on the stack, and popOperator folds
        // that pair into one OperatorValue before the next is read.
        return Sequence(
                Operator(),
                operators.get().add(popOperator()),
                ZeroOrMore(Sequence(COMMA, Operator(), operators.get().add(popOperator()))),
                push(operators.get())
        );
    }

    Rule Operator() {
        // Example: "$in":[1,2] takes the ArrayOp branch and pushes the operator text plus an
        // OQueryArray.
        return FirstOf(
                Sequence(ValueOp(), COLON, LeafValue()),
                Sequence(ArrayOp(), COLON, ARRAY()),
                ModOp(),
                NotOp()
        );
    }

    Rule Where() {
        // error() always throws, so a $where key, quoted or bare, followed by a colon and a value
        // character stops the whole parse with this message.
        return Sequence(
                FirstOf(WHERE, "$where"), COLON, ZeroOrMore(QUOTES), ANY, ZeroOrMore(QUOTES),
                error("$where operator is not supported.")
        );
    }

    Rule Text() {
        return Sequence(TEXT, COLON, OBRACE, ANY, CBRACE, error("$text operator is not supported."));
    }

    Rule Comment() {
        return Sequence(OBRACE, COMMENT, COLON, ANY, CBRACE, error("$comment operator is not supported."));
    }

    Rule CompositionOp() {
        // match() returns the input of the rule just before it, here the quoted operator with its
        // trailing whitespace, which FilterType.typeFor later maps.
        return Sequence(
                FirstOf(AND, OR, NOR),
                push(match())
        );
    }

    Rule ArrayOp() {
        return Sequence(
                FirstOf(IN, NIN, ALL),
                push(match())
        );
    }

    Rule ValueOp() {
        return Sequence(
                FirstOf(GT, GTE, LT, LTE, EQ, NEQ, NE, TYPE, SIZE, EXISTS),
                push(match())
        );
    }

    Rule NotOp() {
        return Sequence(NOT, COLON, OBRACE, OperatorExpression(), CBRACE);
    }

    Rule ModOp() {
        final Var<OQueryNumber> divisor = new Var<>();
        final Var<OQueryNumber> remainder = new Var<>();

        // Divisor and remainder are parked in Vars so the stack ends with the operator text and
        // one OQueryArray, the shape popOperator expects; [4,0] gives divisor 4, remainder 0.
        return Sequence(
                MOD,
                push(match()),
                COLON, OBRACKET, NUMBER(), divisor.set((OQueryNumber) pop()), COMMA, NUMBER(), remainder.set((OQueryNumber) pop()), CBRACKET,
                push(new OQueryArray((OQueryVal) divisor.get(), (OQueryVal) remainder.get()))
        );
    }

    Rule LeafValue() {
        // DATE and REGEX are objects with $-prefixed keys that OBJECT's member names would refuse.
        return Sequence(
                FirstOf(Sequence(STRING(), push(new OQueryString(popString()))), BOOL(), NUMBER(), DATE(), REGEX(), OBJECT(), ARRAY(), NULL()), WS()
        );
    }

    Rule ARRAY() {
        final Var<List<OQueryVal>> values = new Var<>(new ArrayList<OQueryVal>());

        // Commas between elements are optional and may repeat, so [1 2], [1,,2] and [1,2,] all
        // give a two-element array.
        return Sequence(
                OBRACKET,
                ZeroOrMore(Sequence(
                        LeafValue(),
                        values.get().add(popQueryVal()),
                        ZeroOrMore(COMMA))
                ),
                CBRACKET,
                push(new OQueryArray(values.get()))
        );
    }

    Rule OBJECT() {
        return Sequence(OBRACE, ObjMembers(), CBRACE);
    }

    Rule ObjMembers() {
        final Var<Set<OQueryObject.Field>> fields = new Var<>(new LinkedHashSet<>());
        return Sequence(
                ZeroOrMore(Sequence(
                        ObjMember(),
                        fields.get().add(popField()),
                        ZeroOrMore(COMMA)
                )),
                push(new OQueryObject(fieldsToMap(fields)))
        );
    }

    Rule ObjMember() {
        final Var<String> keyVal = new Var<>();
        // The key is popped right after STRING pushes it, so the value LeafValue pushes is on top
        // when the Field is built.
        return Sequence(
                Sequence(STRING(), keyVal.set((String) pop())),
                COLON,
                LeafValue(),
                push(new OQueryObject.Field(keyVal.get(), popQueryVal()))
        );
    }

    Rule REGEX() {
        final Var<String> options = new Var<>("");
        // Example: {"$regex":"ab+","$options":"im"} compiles ab+ with case-insensitive and
        // multiline flags; match() after STR() is the option letters without quotes, and without
        // $options the flags are 0.
        return Sequence(
                OBRACE,
                REGEX,
                COLON, STRING(), Optional(Sequence(COMMA, OPTIONS, COLON, QUOTES, STR(), options.set(match()), QUOTES)),
                CBRACE,
                push(new OQueryRegex(Pattern.compile(popString(), regexFlags(options.get()))))
        );
    }

    Rule DATE() {
        return Sequence(
                OBRACE,
                DATE,
                COLON, STRING(),
                CBRACE,
                push(new OQueryDate(popString()))
        );
    }

    Rule NULL() {
        return Sequence("null", WS(), push(OQueryNull.NULL));
    }

    Rule BOOL() {
        return FirstOf(TRUE(), FALSE());
    }

    @SuppressNode
    Rule TRUE() {
        return Sequence("true", WS(), push(OQueryBool.TRUE));
    }

    @SuppressNode
    Rule FALSE() {
        return Sequence("false", WS(), push(OQueryBool.FALSE));
    }

    Rule STRING() {
        final Var<String> var = new Var<>();
        // match() gives the raw characters between the quotes with escapes left as written, so a
        // backslash-quote pair stays two characters.
        return Sequence(Sequence(QUOTES,
                TestNot(DOLLAR), // no $-prefixed mongo commands inside Strings while parsing
                STR(), var.set(match()), QUOTES), WS(), push(var.get()));
    }

    @SuppressNode
    Rule STR() {
        // Any character but a quote, backslash, line feed or carriage return, or an escape pair,
        // so a string cannot span lines.
        return ZeroOrMore(FirstOf(Sequence(TestNot(AnyOf("\"\\\n\r")), ANY), ESC()));
    }

    @SuppressNode
    Rule ESC() {
        // Only these eight characters may follow a backslash, so a unicode escape fails the
        // string.
        return Sequence('\\', AnyOf("tbnrf\\\"'"));
    }

    Rule NUMBER() {
        // DOUBLE comes first and INTEGER last because FirstOf keeps the first match: INTEGER would
        // stop at 1 in 1.5, and DECIMAL at 1.5 in 1.5e3.
        return FirstOf(DOUBLE(), DECIMAL(), INTEGER());
    }

    @SuppressNode
    Rule INTEGER() {
        // The value is boxed as Integer when it survives a cast to int and as Long otherwise: -12
        // becomes Integer, 5000000000 becomes Long.
        return Sequence(
                Sequence(Optional(MINUS), OneOrMore(DIGIT())),
                push(Long.parseLong(matchOrDefault("0")) == (int) Long.parseLong(matchOrDefault("0"))
                        ? new OQueryNumber(Integer.parseInt(matchOrDefault("0")))
                        : new OQueryNumber(Long.parseLong(matchOrDefault("0")))),
                WS()
        );
    }

    @SuppressNode
    Rule DECIMAL() {
        return Sequence(
                Sequence(Optional(MINUS),
                        FirstOf(
                                Sequence(OneOrMore(DIGIT()), DOT, ZeroOrMore(DIGIT())),
                                Sequence(DOT, OneOrMore(DIGIT()))
                        )
                ),
                push(new OQueryNumber(Double.parseDouble(matchOrDefault("0")))),
                WS()
        );
    }

    @SuppressNode
    Rule DOUBLE() {
        // Every branch requires an exponent, e.g. 2e10, 1.5E-3 or .5e2.
        return Sequence(
                Sequence(Optional(MINUS),
                        FirstOf(
                                Sequence(OneOrMore(DIGIT()), DOT, ZeroOrMore(DIGIT()), EXP()),
                                Sequence(DOT, OneOrMore(DIGIT()), EXP()),
                                Sequence(OneOrMore(DIGIT()), EXP())
                        )
                ),
                push(new OQueryNumber(Double.parseDouble(matchOrDefault("0")))),
                WS()
        );
    }

    Rule EXP() {
        return Sequence(IgnoreCase('e'), Optional(FirstOf(PLUS, MINUS)), OneOrMore(DIGIT()));
    }

    @SuppressNode
    Rule DIGIT() {
        return CharRange('0', '9');
    }

    Rule OBRACE = Terminal('{'), CBRACE = Terminal('}'), COLON = Terminal(':'),
            OBRACKET = Terminal('['), CBRACKET = Terminal(']'),
            COMMA = Terminal(','), PLUS = Terminal('+'), MINUS = Terminal('-'),
            DOT = Terminal('.'), QUOTES = Terminal('"'), DOLLAR = Terminal('$');

    Rule GT = Operator("$gt"), GTE = Operator("$gte"),
            LT = Operator("$lt"), LTE = Operator("$lte"),
            EQ = Operator("$eq"), NE = Operator("$ne"), NEQ = Operator("$neq"),
            TYPE = Operator("$type"), SIZE = Operator("$size"), EXISTS = Operator("$exists"),
            IN = Operator("$in"), NIN = Operator("$nin"), ALL = Operator("$all"), ELEMMATCH = Operator("$elemMatch:"),
            WHERE = Operator("$where"), AND = Operator("$and"), OR = Operator("$or"),
            NOR = Operator("$nor"), SEARCH = Operator("$search"), TEXT = Operator("$text"),
            LANG = Operator("$language"), CASE = Operator("$caseSensitive"),
            DIAC = Operator("$diacriticSensitive"), COMMENT = Operator("$comment"),
            MOD = Operator("$mod"), NOT = Operator("$not"),
            REGEX = Operator("$regex"), OPTIONS = Operator("$options");
    /**
     * This field is the quoted $date key token used inside the DATE() value rule of the same name.
     */
    Rule DATE = Operator("$date");

    @SuppressNode
    @DontLabel
    Rule Terminal(char chr) {
        // The label is the quoted character, so a parse error names the expected token, e.g. '}'.
        return Sequence(chr, WS()).label("'" + chr + "'");
    }

    @SuppressNode
    @DontLabel
    Rule Operator(String string) {
        return Sequence(QUOTES, string, QUOTES, WS()).label(string);
    }

    @SuppressNode
    @DontLabel
    Rule WS() {
        return ZeroOrMore(OneOrMore(AnyOf(" \t\r\n\f").label("Whitespace")));
    }

    /**
     * Declared boolean so it can sit in a Sequence as an action; it never returns.
     */
    boolean error(String errorMessage) {
        throw new RuntimeException(errorMessage);
    }

    //*********** GENERIC HELPERS ***********
    String popString() {
        return (String) pop();
    }

    OQueryObject.Field popField() {
        return (OQueryObject.Field) pop();
    }

    OQueryVal popQueryVal() {
        return (OQueryVal) pop();
    }

    List<OQueryFilterValue> popFilterValues() {

        // Value pushes a List for operator expressions and a SimpleValue otherwise; peeking tells
        // them apart before popping.
        Object value = peek();
        if (value instanceof List) {
            return (List<OQueryFilterValue>) pop();
        }
        return Collections.singletonList((SimpleValue) pop());

    }

    OperatorValue popOperator() {
        // The value is popped before the type because it was pushed after the operator text.
        OQueryVal value = popQueryVal();
        OQueryFilter.FilterType type = popType();
        return new OperatorValue(type, value);
    }

    OQueryFilter.FilterType popType() {
        return OQueryFilter.FilterType.typeFor(popString());
    }

    boolean printValueStack(Context context) {
        System.out.print("\n" + context.getPosition().column + " ");
        context.getValueStack().iterator().forEachRemaining(o -> System.out.print(o + "; "));

        return true;
    }

    //*********** QUERY SPECIFIC HELPERS ***********
    LinkedHashMap<String, OQueryObject.Field> fieldsToMap(Var<Set<OQueryObject.Field>> fields) {
        // When two fields share a name the merge keeps the earlier one, so {"a":1,"a":2} maps a to
        // 1, in first-seen order.
        return fields.get().stream()
                .collect(Collectors.toMap(OQueryObject.Field::getName, f -> f, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
    }

    List<OQueryFilter> collectFilters() {
        ValueStack<Object> stack = getContext().getValueStack();
        List<OQueryFilter> filters = new ArrayList<>();
        // Drains the whole stack; pops come out last-first, and the reverse restores source order,
        // a then b for {"a":1,"b":2}.
        while (stack.size() > 0) {
            filters.add((OQueryFilter) stack.pop());
        }
        Collections.reverse(filters);

        return filters;
    }

    List<OQueryFilter> popExpressions() {
        return (List<OQueryFilter>) pop();
    }

    OQueryFilter popExpression() {
        return (OQueryFilter) pop();
    }

    /**
     * Pops the clauses that one element of a composition pushed above the given stack size. One
     * clause is the element itself; none or several are their implicit $and, as in {"a":1,"b":2}.
     */
    OQueryFilter popElement(int stackSize) {
        List<OQueryFilter> filters = new ArrayList<>();
        while (getContext().getValueStack().size() > stackSize) {
            filters.add(0, popExpression());
        }
        return filters.size() == 1 ? filters.get(0) : new OQueryCompositionNode(OQueryFilter.FilterType.AND, filters);
    }

    /**
     * The Pattern flags of the $options letters i, m, s and x; OQueryRegex refuses i.
     */
    int regexFlags(String options) {
        int flags = 0;
        for (char option : options.toCharArray()) {
            // Other letters add 0 and repeats change nothing, e.g. "mx" gives MULTILINE |
            // COMMENTS.
            flags |= option == 'i' ? Pattern.CASE_INSENSITIVE : option == 'm' ? Pattern.MULTILINE
                    : option == 's' ? Pattern.DOTALL : option == 'x' ? Pattern.COMMENTS : 0;
        }
        return flags;
    }

    @Override
    public OQuery parse(String query, int start, int count, String sort) throws QueryNotSupported {
        // start, count and sort reach OQuery unchanged; only the filter text is parsed.
        List<OQueryFilter> filters = parse(query.toCharArray())
                .orElseThrow(() -> new QueryNotSupported("Could not parse query: " + query));
        return new OQuery(filters, start, count, sort);
    }
}
