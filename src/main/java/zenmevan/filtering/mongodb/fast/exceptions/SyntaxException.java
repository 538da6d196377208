/*
 * Message-only HollowException that GeoParser and GeoNearExpression throw for malformed geo input.
 */
package zenmevan.filtering.mongodb.fast.exceptions;

public class SyntaxException extends HollowException {
	public SyntaxException(String message) {
		super(message);
	}
}
