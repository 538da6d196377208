/*
 * Logical disjunction: both match forms return true at the first child that matches, in insertion
 * order. They return false when none does, so an empty Or matches nothing.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;

import java.util.List;

public class Or extends LogicalPredicate {

	public Or() {
	}

	public Or(int size) {
		super(size);
	}

	public Or(AbstractPredicate... predicates) {
		super(predicates);
	}

	public Or(List<AbstractPredicate> predicates) {
		super(predicates);
	}

	public Or(List<AbstractPredicate> predicates, AbstractPredicate... morePredicates) {
		super(predicates, morePredicates);
	}

	@Override
	public boolean match(DocumentExtractor valueCache, JsonElement document, boolean useCache, int nestLevel) {
		for(AbstractPredicate predicate: this){
			if(predicate.match(valueCache, document, useCache, nestLevel)){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean match(TypedValue value, boolean useCache) {
		for(AbstractPredicate predicate: this){
			if(predicate.match(value, useCache)){
				return true;
			}
		}
		return false;
	}

	@Override
	public AbstractPredicate compactRepresentation() {
		// A one-child Or collapses to that child, since its outcome alone decides the result.
		return size() == 1? get(0): this;
	}
	
}
