/*
 * Modulo test on a queried pair whose second element is the expected remainder. A ModValue helper
 * from the predicate cache computes each document number's remainder. For an array, the predicate
 * matches when any element matches.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.math.BigDecimal;
import java.util.List;

public class Mod extends Predicate {
	private final ModValue mod;
	private final Long remainder;

	public Mod(PredicateCache predicateCache, List<String> field, List<TypedValue> values, EfficientQuery efficientQuery){
		super(field, new TypedValue(Type.TYPE_ARRAY, values), efficientQuery);
		// The helper is looked up by field, operator and the full pair, with Long as its result
		// type.
		mod = (ModValue) predicateCache.getPredicateHelper(field, "$mod", this.value, Long.class, efficientQuery);
		// The second element must hold a BigDecimal, and it is truncated to a long.
		remainder = ((BigDecimal)values.get(1).value).longValue();
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue value) {
		if(value.type == Type.TYPE_NUMBERS){
			long modVal = mod.compute(value);
			return modVal == remainder;
		}else if(value.type == Type.TYPE_ARRAY){
			// Each element is tested recursively, so nested arrays are searched at any depth.
			for(TypedValue v: (List<TypedValue>)value.value){
				if(computeMatchingStatus(v)){
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
