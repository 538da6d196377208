package info.quavilor.pluggable;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.error.BadRequest;

/**
 * Applies one update to all objects of a bucket that match a condition
 */
public interface ConditionalUpdate {

	/**
	 * @param condition the query the objects must match
	 * @return the number of updated objects
	 */
	public Long conditionalUpdate(Bucket bucket, String condition, Update update, UserInfo userInfo) throws QueryNotSupported, BadRequest;
}
