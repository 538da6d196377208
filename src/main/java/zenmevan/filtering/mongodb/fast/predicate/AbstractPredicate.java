/*
 * Defines the matching contract shared by all predicates: one form tests a whole JSON document
 * through a DocumentExtractor, the other tests a single typed value, and each form has an optional
 * cache flag.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;

public interface AbstractPredicate {
	default AbstractPredicate compactRepresentation(){
		return this;
	}

	/**
	 * The short form starts a document match with caching enabled and nesting level zero.
	 */
	default boolean match(DocumentExtractor cache, JsonElement document){
		return match(cache, document, true, 0);
	}

	boolean match(DocumentExtractor cache, JsonElement document, boolean useCache, int nestLevel);

	default boolean match(TypedValue value){
		return match(value, true);
	}

	boolean match(TypedValue value, boolean useCache);
}
