/*
 * Holds an app name, a bucket name and their combined "app:bucket" key. Equality and hash code in
 * this base class depend only on that combined key.
 */
package info.quavilor.events;

import java.util.Objects;

public abstract class AppSpecific implements IAppSpecific {

	protected final String app;
	protected final String bucket;
	protected final String bucketAppSpecific;

	protected AppSpecific(String app, String bucket) {
		this.app = app;
		this.bucket = bucket;
		// For example, app "shop" and bucket "orders" give "shop:orders". A null part appears as
		// "null" through string concatenation.
		bucketAppSpecific = app + ":" + bucket;
	}

	/**
	 * All three fields stay null here, so equals compares null keys and hashCode returns 0.
	 */
	protected AppSpecific() {
		app = null;
		bucket = null;
		bucketAppSpecific = null;
	}

	@Override
	public String getAppSpecificBucket() {
		return bucketAppSpecific;
	}

	@Override
	public String getApp() {
		return app;
	}

	@Override
	public String getBucket() {
		return bucket;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AppSpecific)) return false;
		AppSpecific that = (AppSpecific) o;
		return Objects.equals(bucketAppSpecific, that.bucketAppSpecific);

	}

	@Override
	public int hashCode() {
		return Objects.hashCode(bucketAppSpecific);
	}
}
