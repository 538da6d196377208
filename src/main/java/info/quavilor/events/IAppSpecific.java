/*
 * Read access to an app, a bucket and their combined app-specific bucket key.
 */
package info.quavilor.events;

public interface IAppSpecific {

	public String getAppSpecificBucket();

	public String getApp();

	public String getBucket();
}
