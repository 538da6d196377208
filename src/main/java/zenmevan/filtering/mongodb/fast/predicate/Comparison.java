/*
 * Base for operator comparisons against a fixed value. Each instance gets a ComparatorWrapper from
 * the predicate cache for its field and value. Before each evaluation it asks the cache to
 * recompute the outcome if the incoming value is a different object from the last one seen. It
 * then reads the wrapper's bit flags according to its operator.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public abstract class Comparison extends Predicate {
	protected final PredicateCache predicateCache;
	protected ComparatorWrapper comparator;
	protected final String operator;

	public Comparison(PredicateCache predicateCache, List<String> field, TypedValue value, String operator, EfficientQuery efficientQuery){
		super(field, value, efficientQuery);
		this.operator = operator;
		this.predicateCache = predicateCache;
		this.comparator = predicateCache.getComparator(field, value);
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue object) {
		// A null input turns off strict equality.
		boolean strict = object != null;
		return computeMatchingStatus(object, strict);
	}

	protected boolean computeMatchingStatus (TypedValue object, boolean strict) {
		// This is a reference check, so the same object passed twice reuses the stored outcome.
		if(comparator.getLastSeen() != object){
			predicateCache.setComparator(field, object);
		}
		return isMatch(operator, comparator.getComparator(), strict);
	}

	protected boolean isMatch(String operator, Integer comparator, boolean strict){
		// A missing outcome counts as incomparable, and only $ne accepts that.
		int c = comparator == null? ComparatorWrapper.INCOMPARABLE: comparator;
		if(c == ComparatorWrapper.INCOMPARABLE){
			return operator == "$ne";
		}
		switch (operator){
			case "$lt": return (c & ComparatorWrapper.LT) != 0;
			// $lte is the union of the $lt and $eq checks: flags LT (2) satisfy it, and so do
			// flags EQ (4).
			case "$lte": return isMatch("$lt", c, strict) || isMatch ("$eq", c, strict);
			case "$gt": return (c & ComparatorWrapper.GT) != 0;
			case "$gte": return isMatch("$gt", c, strict) || isMatch ("$eq", c, strict);
			case "$ne": return !isMatch("$eq", c, strict);
			// In strict mode, equality reached through an array element does not count: c =
			// EQ|ARRAYMATCH = 36 matches when not strict but fails when strict.
			case "$eq": return (c & ComparatorWrapper.EQ) != 0 && (!strict || ((c & ComparatorWrapper.ARRAYMATCH) == 0) && ((c & ComparatorWrapper.INCOMPARABLE) == 0));
		}
		// Any other operator string never matches.
		return false;
	}
}
