package info.quavilor.pluggable.types;

import info.quavilor.common.typesystem.Bucket;

/**
 * The source of a prepared query: the queried bucket and the query
 */
public class DbQuery {

	private final Bucket bucket;
	private final String query;

	public DbQuery(Bucket bucket, String query) {
		this.bucket = bucket;
		this.query = query;
	}

	public Bucket getBucket() {
		return bucket;
	}

	public String getQuery() {
		return query;
	}
}
