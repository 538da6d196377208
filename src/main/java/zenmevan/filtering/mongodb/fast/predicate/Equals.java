/*
 * Equality comparison with extra handling when both the queried value and the document value are
 * arrays. An array field matches if it has the same size and compares equal strictly, or if one of
 * its members is an array of the query's size that compares equal. All other type combinations
 * fall back to the bit-flag check in Comparison.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.PredicateCache;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class Equals extends Comparison {
	public Equals(PredicateCache predicateCache, List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(predicateCache, field, value, "$eq", efficientQuery);
	}

	@Override
	protected boolean computeMatchingStatus(TypedValue object, boolean strict) {
		// The two-argument path always turns on the array containment search.
		return computeMatchingStatus(object, strict, true);
	}

	protected boolean computeMatchingStatus(TypedValue object, boolean strict, boolean containmentCheck) {
		//Nested array checks
		if (this.value.type == Type.TYPE_ARRAY && object.type == Type.TYPE_ARRAY) {
			if(containmentCheck) {
				int valueSize = ((List) this.value.value).size();
				int objectSize = ((List) object.value).size();

				// Equal lengths are required before the comparator runs; [1,2] against [1,2,3]
				// goes straight to the member scan.
				if(valueSize == objectSize && super.computeMatchingStatus(object, true)){
					return true;
				}

				//Otherwise traverse all members of the array and do a strict comparison
				//to each member that is an array of the same length as the queried array.
				for (TypedValue v : (List<TypedValue>) object.value) {
					if (v.type == Type.TYPE_ARRAY) {
						int vSize = ((List) v.value).size();
						if (v.type == Type.TYPE_ARRAY
							&& vSize == valueSize) {
							// A new Equals for the same field and value compares the member
							// strictly. For query [1,2] against document [[1,2],3], the member
							// [1,2] matches.
							Equals equals = new Equals(predicateCache, field, this.value, efficientQuery);
							if (equals.computeMatchingStatus(v, true)) {
								return true;
							}
						}
					}
				}
			}
			// An array-to-array case with no match, or with the containment search off, returns
			// false without using the comparator.
			return false;
		}
		return super.computeMatchingStatus(object, strict);
	}

}
