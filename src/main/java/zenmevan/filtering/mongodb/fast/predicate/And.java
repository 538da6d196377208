/*
 * Logical conjunction over child predicates. Both match forms return false at the first child that
 * fails, so later children are never evaluated. They return true when every child matches, which
 * includes an empty list.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;

import java.util.List;

public class And extends LogicalPredicate {
	public And() {
	}

	public And(int size) {
		super(size);
	}

	public And(AbstractPredicate... predicates) {
		super(predicates);
	}

	public And(List<AbstractPredicate> predicates) {
		super(predicates);
	}

	public And(List<AbstractPredicate> predicates, AbstractPredicate... morePredicates) {
		super(predicates, morePredicates);
	}

	@Override
	public boolean match(DocumentExtractor valueCache, JsonElement document, boolean useCache, int nestLevel) {
		// Children run in insertion order, so the first failing child decides the result.
		for(AbstractPredicate predicate: this){
			if(!predicate.match(valueCache, document, useCache, nestLevel)){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean match(TypedValue value, boolean useCache) {
		for(AbstractPredicate predicate: this){
			if(!predicate.match(value, useCache)){
				return false;
			}
		}
		return true;
	}

	@Override
	public AbstractPredicate compactRepresentation() {
		// A conjunction with one child is replaced by that child; an empty one is kept and matches
		// everything.
		return size() == 1? get(0): this;
	}
}
