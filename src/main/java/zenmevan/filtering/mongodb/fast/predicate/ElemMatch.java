/*
 * Matches a JSON array field when at least one element satisfies a nested filter query; the query
 * is also wrapped as this predicate's value.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientFilterQuery;
import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

public class ElemMatch extends Predicate {
	protected final EfficientFilterQuery query;

	public ElemMatch(List<String> field, EfficientFilterQuery query, EfficientQuery efficientQuery) {
		super(field, new TypedValue(Type.TYPE_ARRAY_PLAIN, query), efficientQuery);
		this.query = query;
	}

	@Override
	public boolean computeMatchingStatus(TypedValue value){
		try {
			// Elements are tested in order, and the first success ends the loop.
			for(JsonElement element: ((JsonArray)value.value)){
				if(query.matches(element)){
					return true;
				}
			}
		}catch (ClassCastException e){
			// A value that is not a JSON array fails the cast and does not match.
			return false;
		}
		// An empty array matches nothing.
		return false;
	}
}
