/*
 * Computes a number's remainder after division by a fixed divisor, for use by Mod.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.math.BigDecimal;
import java.util.List;

public class ModValue extends PredicateHelper<Long> {
	private final long divisor;

	public ModValue(List<String> field, long divisor) {
		super(field);
		this.divisor = divisor;
	}

	@Override
	protected Long computeValue(TypedValue value) {
		// Any value that is not a number gives null.
		if(value.type != Type.TYPE_NUMBERS){
			return null;
		}else{
			// The value is truncated to a long first, then % keeps the dividend's sign: 9.7 with
			// divisor 4 gives 1, and -9 gives -1.
			return ((BigDecimal)value.value).longValue() % divisor;
		}
	}
}
