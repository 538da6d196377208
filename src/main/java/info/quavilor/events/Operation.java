/*
 * Operation kinds whose toString returns the string given to each constant, here the same as the
 * constant name.
 */
package info.quavilor.events;

public enum Operation {
	any("any"), delete("delete"), insert("insert"), none("none"), update("update");

	private final String value;

	private Operation(String operation) {
		this.value = operation;
	}

	@Override
	public String toString() {
		return value;
	}
}
