package info.quavilor.pluggable;

import info.quavilor.common.error.QueryDisposed;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.DbQuery;

import java.util.List;
import java.util.Map;

/**
 * Stores queries under an id and executes them with parameters
 */
public interface PreparedQuerys {

	/**
	 * @return the id of the prepared query
	 */
	public String prepareQuery(DbQuery query);

	/**
	 * @throws QueryDisposed if the query has been closed
	 */
	public List<ObjectRef> executePreparedQuery(String queryId, int offset, int limit, Object... params) throws QueryDisposed;

	public boolean isClosed(String queryId);

	/**
	 * @return the parameter names of the query and their types
	 */
	public Map<String, Bucket> getParameters(String queryId);

	public DbQuery getQuery(String queryId);

	public void close(String queryId);

	public List<String> listPreparedQueries();
}
