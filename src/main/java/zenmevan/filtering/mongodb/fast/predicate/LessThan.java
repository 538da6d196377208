/*
 * Strict less-than comparison; Comparison matches when the cached outcome has the LT bit set.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class LessThan extends Comparison {
	public LessThan(PredicateCache predicateCache, List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(predicateCache, field, value, "$lt", efficientQuery);
	}
}
