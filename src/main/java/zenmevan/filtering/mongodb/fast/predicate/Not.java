/*
 * Inverts the result of one wrapped predicate in both match forms, passing the cache flag and
 * nesting level through unchanged.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;

public class Not implements AbstractPredicate {
	
	/**
	 * Set only by the one-argument constructor.
	 */
	private transient AbstractPredicate predicate = null;
	
	public Not() {
		super();
	}

	public Not(AbstractPredicate predicate) {
		this();
		this.predicate = predicate;
	}

	@Override
	public boolean match(DocumentExtractor cache, JsonElement document, boolean useCache, int nestLevel) {
		return !predicate.match(cache, document, useCache, nestLevel);
	}

	@Override
	public boolean match(TypedValue value, boolean useCache) {
		return !predicate.match(value, useCache);
	}
}
