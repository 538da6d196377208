/*
 * Holds a comparison's reference value, the last value compared against it, and the outcome of
 * that comparison stored as bit flags.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.values.TypedValue;

public class ComparatorWrapper {
	/**
	 * Each outcome is a distinct bit, so results can be combined, e.g. EQ | ARRAYMATCH = 4 | 32 =
	 * 36.
	 */
	public static final int LT = 1 << 1;
	public static final int EQ = 1 << 2;
	public static final int GT = 1 << 3;
	public static final int INCOMPARABLE = 1 << 4;
	public static final int ARRAYMATCH = 1 << 5;
	private TypedValue value;
	/**
	 * Comparison checks this by reference to decide whether the stored outcome must be refreshed.
	 */
	private TypedValue lastSeen;
	/**
	 * Null means no outcome is available; Comparison treats it as INCOMPARABLE.
	 */
	private Integer comparator;

	public ComparatorWrapper(TypedValue value) {
		this.value = value;
	}

	public Integer getComparator() {
		return comparator;
	}

	public void setComparator(Integer comparator) {
		this.comparator = comparator;
	}

	public TypedValue getValue() {
		return value;
	}

	public void setValue(TypedValue value) {
		this.value = value;
	}

	public TypedValue getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(TypedValue lastSeen) {
		this. lastSeen = lastSeen;
	}
}
