/*
 * Negated disjunction: both match forms return false as soon as any child matches, and true
 * otherwise, which includes an empty list.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;

public class Nor extends LogicalPredicate {
	@Override
	public boolean match(DocumentExtractor valueCache, JsonElement document, boolean useCache, int nestLevel) {
		for(AbstractPredicate predicate: this){
			if(predicate.match(valueCache, document, useCache, nestLevel)){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean match(TypedValue value, boolean useCache) {
		for(AbstractPredicate predicate: this){
			if(predicate.match(value, useCache)){
				return false;
			}
		}
		return true;
	}

	@Override
	public AbstractPredicate compactRepresentation() {
		// A single child becomes a Not wrapping that child, which gives the same result without
		// the loop.
		return size() == 1? new Not(get(0)): this;
	}
}
