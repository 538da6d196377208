package info.quavilor.pluggable;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;

/**
 * Provides the bucket level permissions
 */
public interface Acl {

	/**
	 * @param bucket the bucket to look up
	 * @return the permissions of the bucket
	 * @throws BucketNotFound if the bucket is unknown
	 */
	public BaseBucketAcl getBucketAcl(Bucket bucket) throws BucketNotFound;
}
