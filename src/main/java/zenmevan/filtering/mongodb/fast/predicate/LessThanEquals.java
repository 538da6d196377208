/*
 * Less-or-equal comparison; Comparison accepts outcomes with the LT bit, or with EQ subject to the
 * strict array rule.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class LessThanEquals extends Comparison {
	public LessThanEquals(PredicateCache predicateCache, List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(predicateCache, field, value, "$lte", efficientQuery);
	}
}
