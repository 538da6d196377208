/*
 * Describes one stored object: its app, bucket, key, version, JSON body and ACL. Two path-like ids
 * are derived from the bucket and key once, in the constructor, and toString is built lazily into
 * a mutable cache field. Equality needs the inherited app:bucket match plus equal version,
 * app-qualified id, JSON and ACL. hashCode uses only the app-qualified id, and equal objects
 * always share that id.
 */
package info.quavilor.events;

import java.util.Objects;

public class DBObject extends AppSpecific implements SimpleDBObject {

	protected final String key;
	protected final String id;
	protected final String appSpecificId;
	protected final long version;
	protected final String json;
	protected final String acl;
	protected String toString;

	/**
	 * Runs the no-argument AppSpecific constructor implicitly, so app, bucket and the combined key
	 * are null as well.
	 */
	protected DBObject() {
		appSpecificId = null;
		id = null;
		key = null;
		version = -1;
		json = null;
		acl = null;
	}

	public DBObject(String app, String bucket, String key, long version, String json, String acl) {
		super(app, bucket);
		// Only the key is null-checked. A null app or bucket ends up as "null" inside the ids.
		this.key = Objects.requireNonNull(key);
		this.id = createId(bucket, key);
		// For example, app "shop", bucket "orders" and key "42" give id "/db/orders/42" and
		// app-qualified id "/shop/db/orders/42".
		this.appSpecificId = "/" + app + id;
		this.version = version;
		this.json = json;
		this.acl = acl;
	}

	@Override
	public String toString() {
		// Built on the first call and reused afterwards. The JSON body is inserted as-is.
		if (toString == null)
			toString = "{object " + appSpecificId + ", v" + version + ", " + json + "}";
		return toString;
	}

	protected static String createId(String bucket, String key) {
		return "/db/" + bucket + "/" + key;
	}

	@Override
	public String getAppSpecificId() {
		return appSpecificId;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public String getJson() {
		return json;
	}

	@Override
	public String getBucket() {
		return bucket;
	}

	@Override
	public String getAcl() {
		return acl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DBObject)) return false;
		if (!super.equals(o)) return false;

		DBObject dbObject = (DBObject) o;

		if (getVersion() != dbObject.getVersion()) return false;
		if (getAppSpecificId() != null ? !getAppSpecificId().equals(dbObject.getAppSpecificId()) : dbObject.getAppSpecificId() != null)
			return false;
		if (getJson() != null ? !getJson().equals(dbObject.getJson()) : dbObject.getJson() != null) return false;
		return getAcl() != null ? getAcl().equals(dbObject.getAcl()) : dbObject.getAcl() == null;

	}

	@Override
	public int hashCode() {
		return Objects.hashCode(appSpecificId);
	}
}
