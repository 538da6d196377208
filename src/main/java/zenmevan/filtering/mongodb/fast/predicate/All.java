/*
 * Matches an array field that contains every queried value. The whole document array is first
 * checked against one Equals predicate built over the full list. If that fails, each per-value
 * Equals inherited from In must find an element of the same type that it matches.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class All extends In {
	private final Equals equalArray;

	public All(PredicateCache predicateCache, List<String> field, List<TypedValue> values, EfficientQuery efficientQuery){
		super(predicateCache, field, values, efficientQuery);
		// The predicate cache result is cast to Equals so its three-argument comparison can be
		// called later.
		equalArray = (Equals) predicateCache.getPredicate(field, "$eq",  new TypedValue(Type.TYPE_ARRAY,  values), efficientQuery);
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue value) {
		// A non-array document value never satisfies this predicate.
		if(value.type != Type.TYPE_ARRAY){
			return false;
		}
		if(equalArray.computeMatchingStatus(value, true, false)){
			return true;
		}else{
			List<TypedValue> values = (List<TypedValue>) value.value;
			// A one-element array that wraps another array is unwrapped, so [[1,2]] is searched as
			// [1,2].
			if(values.size() == 1 && values.get(0).type == Type.TYPE_ARRAY){
				values = (List<TypedValue>) values.get(0).value;
			}
			for(Equals eq: equals){
				boolean found = false;
				for(TypedValue v: values) {
					// Elements of a different type are skipped without running the comparator.
					if (eq.value.type != v.type) {
						continue;
					}
					if(eq.computeMatchingStatus(v)){
						found = true;
						break;
					}
				}
				if(!found){
					return false;
				}

			}
			return true;
		}
	}


}
