/*
 * Read access to a stored object's key, ids, version, JSON body and ACL, on top of its app and
 * bucket.
 */
package info.quavilor.events;

public interface SimpleDBObject extends IAppSpecific {

	public String getKey();

	public String getId();

	public String getAppSpecificId();

	public long getVersion();

	public String getJson();
	
	public String getAcl();
}
