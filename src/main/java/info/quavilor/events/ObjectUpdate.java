/*
 * Pairs one database object with the operation applied to it and a public flag, and forwards the
 * app and bucket getters to that object. The public constructor rejects a null operation, a null
 * object and the any operation. The private no-argument constructor leaves the object null, and in
 * that case the forwarding getters return null. equals compares the flag, the operation and the
 * object, while hashCode uses only the object.
 */
package info.quavilor.events;

import java.util.Objects;

public class ObjectUpdate implements IAppSpecific {

	// immutable
	private final Operation operation;
	private final SimpleDBObject object;
	private final boolean isPublic;

	@SuppressWarnings("unused")
	private ObjectUpdate() {
		this.operation = Operation.none;
		this.object = null;
		this.isPublic = false;
	}

	public ObjectUpdate(Operation operation, SimpleDBObject object, boolean isPublic) {
		// This check runs before the null check. A null operation therefore reaches requireNonNull
		// and fails there with its message.
		if (operation == Operation.any)
			throw new IllegalArgumentException("Illegal operation: " + operation + ". Please specify operation.");
		this.operation = Objects.requireNonNull(operation, "Operation must not be null!");
		this.object = Objects.requireNonNull(object, "Object must not be null!");
		this.isPublic = isPublic;
	}

	@Override
	public String toString() {
		return "{" + operation + ", " + object + (isPublic ? " (public)" : " (not public)") + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ObjectUpdate)) return false;

		ObjectUpdate that = (ObjectUpdate) o;

		if (isPublic() != that.isPublic()) return false;
		if (getOperation() != that.getOperation()) return false;
		return getObject() != null ? getObject().equals(that.getObject()) : that.getObject() == null;

	}

	@Override
	public int hashCode() {
		return Objects.hashCode(object);
	}

	public Operation getOperation() {
		return operation;
	}

	public SimpleDBObject getObject() {
		return object;
	}

	public boolean isPublic() {
		return isPublic;
	}

	@Override
	public String getApp() {
		// The null check covers instances made by the no-argument constructor.
		return object == null ? null : object.getApp();

	}

	@Override
	public String getBucket() {
		return object == null ? null : object.getBucket();
	}

	@Override
	public String getAppSpecificBucket() {
		return object == null ? null : object.getAppSpecificBucket();
	}

}
