/*
 * Existence test: the queried value sets whether the field must be present or absent, and the
 * check inspects the document value's type marker and payload.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

public class Exists extends Predicate {
	private boolean exists = false;

	public Exists(List<String> field, TypedValue value, EfficientQuery efficientQuery) {
		super(field, value, efficientQuery);
		// A boolean sets the flag directly, null means the field must be absent, and any other
		// value, such as a number, means it must exist.
		switch (value.type){
			case TYPE_BOOLEAN: exists = (Boolean)value.value; break;
			case TYPE_NULL: exists = false; break;
			default: exists = true;
		}
	}

	@Override
	public boolean computeMatchingStatus(TypedValue object) {
		// Present requires no not-found marker and a non-null payload; absent requires the
		// non-existing marker with a null payload.
		return exists? (object.type!= Type.TYPE_NOTFOUND && object.value != null): (object.type==Type.TYPE_NONEXISTING && object.value == null);
	}
}
