/*
 * Serves bucket ACLs from an in-memory cache that StateService fills and keeps current. A miss
 * loads the ACL from StateService. After doStart, StateService update events either replace a
 * single entry, drop it, or clear the whole cache. Writes go only to StateService, so the cache
 * changes once the listener receives the matching update.
 */
package info.quavilor.server.services;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.listeners.BucketAclUpdateListener;

import java.util.List;

public class BucketAclService extends Service {

	private LoadingCache<Bucket, BaseBucketAcl> bucketAcls;
	private final StateService stateService;
	
	@Inject
	public BucketAclService(StateService stateService) {
		this.stateService = stateService;

		// Holds at most 100 buckets. On a miss, the loader calls StateService.getBucketAcl.
		bucketAcls = Caffeine.<Bucket, BaseBucketAcl> newBuilder()
		        .maximumSize(100)
		        .build(stateService::getBucketAcl);
	}
	
	@Override
    protected void doStart() throws Exception {
	    stateService.subscribeOnBucketAclUpdate(new BucketAclUpdateListener() {

	    	@Override
	        public void bucketAclInvalidate() {
		        bucketAcls.invalidateAll();
	        }

	    	@Override
	        public void bucketAclUpdate(Bucket bucket, BaseBucketAcl acl) {
	            // A null ACL means the bucket's ACL was deleted, so its entry is dropped and the
	            // next read loads it again.
	            if (acl == null) {
	                bucketAcls.invalidate(bucket);
	            } else {
	    		    bucketAcls.put(bucket, acl);
	            }
	        }
	    });
    }

	public void setBucketAcl(Bucket bucket, BaseBucketAcl acl) throws ServiceUnavailable {
		stateService.updateBucketAcl(bucket, acl);
	}
	
	public boolean hasBucketAcl(Bucket bucket) {
	    // The loading cache returns null when the loader finds no ACL, so this is false for a
	    // bucket without one.
	    return bucketAcls.get(bucket) != null;
	}
	
	public BaseBucketAcl getBucketAcl(Bucket bucket) throws BucketNotFound {
		BaseBucketAcl acl = bucketAcls.get(bucket);
		if (acl == null) {
		    throw new BucketNotFound(bucket);
		}
		return acl;
	}

	public void deleteBucketAcl(Bucket bucket) throws ServiceUnavailable {
		// Deletion is an update with a null ACL, which listeners see as a removal.
		stateService.updateBucketAcl(bucket, null);
	}

	public List<Bucket> listBuckets() {
		return stateService.getBuckets();
	}
	
}
