/*
 * Strict greater-than comparison; Comparison matches when the cached outcome has the GT bit set.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class GreaterThan extends Comparison {
	public GreaterThan(PredicateCache predicateCache, List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(predicateCache, field, value, "$gt", efficientQuery);
	}
}
