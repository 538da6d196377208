package zenmevan.filtering.mongodb.fast.exceptions;

/**
 * Super class for the exceptions thrown while parsing and evaluating
 * documents. These exceptions are "hollow": the overridden
 * fillInStackTrace does not capture a stack trace, which keeps
 * instantiating them cheap.
 */
public class HollowException extends RuntimeException {
	public HollowException(String message) {
		super(message);
	}

	/**
	 * Every subclass inherits this override, so none of them records where it was thrown.
	 */
	@Override
	public Throwable fillInStackTrace() {
		return this;
	}
}
