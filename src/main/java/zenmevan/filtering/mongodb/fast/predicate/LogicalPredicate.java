/*
 * Base for predicates that combine other predicates. It is itself the list of children, so
 * subclasses iterate over themselves. The varargs, list, and list-plus-varargs constructors all
 * pass through the list form, which sizes the storage and appends children in order.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class LogicalPredicate extends ArrayList<AbstractPredicate> implements AbstractPredicate {

	public LogicalPredicate() {
	}

	public LogicalPredicate(int size) {
		super(size);
	}

	public LogicalPredicate(AbstractPredicate... predicates) {
		// A null varargs array becomes an empty list, which gives a predicate with no children.
		this(predicates == null ? Collections.EMPTY_LIST : Arrays.asList(predicates));
	}

	public LogicalPredicate(List<AbstractPredicate> predicates) {
		// Capacity matches the input size, or is 10 for a null or empty list.
		this(predicates != null && !predicates.isEmpty() ? predicates.size() : 10);
		if (predicates != null) {
			for (AbstractPredicate predicate : predicates) {
				add(predicate);
			}
		}
	}

	public LogicalPredicate(List<AbstractPredicate> predicates, AbstractPredicate... morePredicates) {
		this(predicates);
		if (morePredicates != null) {
			for (AbstractPredicate predicate : morePredicates) {
				add(predicate);
			}
		}
	}

	@Override
	public boolean add(AbstractPredicate predicate){
		return super.add(predicate);
	}
}
