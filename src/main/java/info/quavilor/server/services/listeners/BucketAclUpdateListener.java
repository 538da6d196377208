/*
 * Callbacks for one bucket's new ACL and for an argument-free invalidation signal.
 */
package info.quavilor.server.services.listeners;

import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;

public interface BucketAclUpdateListener {

    void bucketAclUpdate(Bucket bucket, BaseBucketAcl bucketAcl);

    void bucketAclInvalidate();

}
