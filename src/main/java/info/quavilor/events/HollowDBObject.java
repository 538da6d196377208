/*
 * Represents an object that has only an app, bucket, key and version. Its body is a JSON document
 * holding just the object's id, its ACL is null, and its toString labels it deleted. isNullEntity
 * treats such instances the same as a null reference.
 */
package info.quavilor.events;

public class HollowDBObject extends DBObject {

	@SuppressWarnings("unused")
	private HollowDBObject() {
		super();
	};

	public HollowDBObject(String app, String bucket, String key, long version) {
		// For bucket "orders" and key "42", the body is {"id":"/db/orders/42"}.
		super(app, bucket, key, version, "{\"id\":\"" + createId(bucket, key) + "\"}", null);
	}

	public HollowDBObject(SimpleDBObject object, long version) {
		this(object.getApp(), object.getBucket(), object.getKey(), version);
	}

	@Override
	public String toString() {
		if (toString == null)
			toString = "{object " + appSpecificId + " (deleted), v" + version + "}";
		return toString;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HollowDBObject)) return false;

		HollowDBObject that = (HollowDBObject) o;

		// Unlike DBObject.equals, version is not compared, so instances for the same object at
		// different versions are equal.
		if (!bucketAppSpecific.equals(that.bucketAppSpecific)) return false;
		return appSpecificId.equals(that.appSpecificId);
	}

	public static boolean isNullEntity(SimpleDBObject object) {
		return object == null || object instanceof HollowDBObject;
	}

}
