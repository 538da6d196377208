/*
 * Forwards bucket ACL lookups to a single Acl implementation fetched from the registry once at
 * construction. BucketNotFound from the delegate propagates unchanged.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.Acl;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

public class AclMediator implements Acl {

    private Acl delegate;

    @Inject
    public AclMediator(QuavilorRegistry registry) {
        this.delegate = registry.getAnyImplementation(Acl.class);
    }

    @Override
    public BaseBucketAcl getBucketAcl(Bucket bucket) throws BucketNotFound {
        return delegate.getBucketAcl(bucket);
    }
}
