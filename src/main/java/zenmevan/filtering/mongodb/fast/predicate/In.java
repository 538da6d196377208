/*
 * Matches when the field value equals any one of a list of values. The constructor gets one Equals
 * predicate per value from the predicate cache. Matching tries them in list order until one
 * succeeds, so an empty list matches nothing.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class In extends Predicate {
	/**
	 * Protected so All can reuse the per-value predicates.
	 */
	protected List<Equals> equals = new ArrayList<>();

	public In(PredicateCache predicateCache, List<String> field, List<TypedValue> values, EfficientQuery efficientQuery){
		super(field, new TypedValue(Type.TYPE_ARRAY, values), efficientQuery);
		values.forEach(v -> equals.add((Equals) predicateCache.getPredicate(field, "$eq", v, efficientQuery)));
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue value) {
		for(Predicate predicate: equals){
			if(predicate.match(value)){
				return true;
			}
		}
		return false;
	}

}
