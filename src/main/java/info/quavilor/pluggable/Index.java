/*
 * Declares how a backend lists, creates and drops the indexes of a bucket; of the four operations,
 * only createIndex declares a RestException.
 */
package info.quavilor.pluggable;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.rest.error.RestException;

import java.util.List;

/**
 * Manages the indexes of a bucket
 */
public interface Index {

	public List<QuavilorIndex> getIndexes(Bucket bucket);

	public void createIndex(Bucket bucket, QuavilorIndex index) throws RestException;

	public void dropIndex(Bucket bucket, QuavilorIndex index);

	public void dropAllIndexes(Bucket bucket);
}
