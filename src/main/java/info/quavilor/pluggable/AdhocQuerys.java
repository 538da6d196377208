package info.quavilor.pluggable;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;

import java.util.stream.Stream;

/**
 * Executes ad hoc queries on a bucket. Only objects the user may read are returned or counted.
 */
public interface AdhocQuerys {

	/**
	 * @param query                 the query document
	 * @param start                 the number of results to skip
	 * @param count                 the maximal number of results, -1 for all
	 * @param sort                  the sort document or null
	 * @param maxQueryExecutionTime the time limit in milliseconds
	 * @param batchSize             the number of results fetched at once
	 * @return the references of the matching objects
	 */
	public Stream<ObjectRef> queryIds(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported;

	/**
	 * Like {@link #queryIds} but returns the matching objects.
	 */
	public Stream<OObject> query(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported;

	/**
	 * @return the number of objects matching the query
	 */
	public Long count(Bucket bucket, String query, int maxQueryExecutionTime, UserInfo userInfo) throws QueryNotSupported;
}
