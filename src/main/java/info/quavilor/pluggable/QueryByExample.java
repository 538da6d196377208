/*
 * Declares lookups of objects in a bucket that match an example for a given user: findOne returns
 * one object, findAll a list of objects.
 */
package info.quavilor.pluggable;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.QBE;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;

import java.util.List;

/**
 * Finds objects that match an example
 */
public interface QueryByExample {

	public OObject findOne(Bucket bucket, QBE query, UserInfo userInfo) throws BucketNotFound;

	public List<OObject> findAll(Bucket bucket, QBE query, UserInfo userInfo) throws BucketNotFound;
}
