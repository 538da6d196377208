/*
 * Message-only HollowException subtype, so it skips capturing a stack trace.
 */
package zenmevan.filtering.mongodb.fast.exceptions;

public class OrderMaintenanceException extends HollowException {
	public OrderMaintenanceException(String message) {
		super(message);
	}
}
