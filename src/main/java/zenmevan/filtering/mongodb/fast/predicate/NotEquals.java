/*
 * Inequality comparison; Comparison matches when $eq fails, including incomparable outcomes and,
 * in strict mode, outcomes flagged ARRAYMATCH.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class NotEquals extends Comparison {
	public NotEquals(PredicateCache predicateCache, List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(predicateCache, field, value, "$ne", efficientQuery);
	}
}
