/*
 * Reports a mismatch as "Expected X, but found Y." without a stack trace.
 */
package zenmevan.filtering.mongodb.fast.exceptions;

public class ElementNotFoundException extends HollowException {
	public ElementNotFoundException(Object expected, Object found) {
		super("Expected " + expected + ", but found " + found + ".");
	}
}
