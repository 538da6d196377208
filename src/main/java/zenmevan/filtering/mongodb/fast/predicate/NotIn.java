/*
 * Matches when the field value equals none of the listed values. Each value gets an equality
 * predicate from the predicate cache, and the first match rejects, so an empty list accepts
 * everything.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class NotIn extends Predicate {
	/**
	 * Unlike In, entries are kept as plain predicates without a cast to Equals.
	 */
	private List<Predicate> equals = new ArrayList<>();

	public NotIn(PredicateCache predicateCache, List<String> field, List<TypedValue> values, EfficientQuery efficientQuery){
		super(field, new TypedValue(Type.TYPE_ARRAY, values), efficientQuery);
		values.forEach(v -> equals.add(predicateCache.getPredicate(field, "$eq", v, efficientQuery)));
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue value) {
		for(Predicate predicate: equals){
			if(predicate.match(value)){
				return false;
			}
		}
		return true;
	}
}
