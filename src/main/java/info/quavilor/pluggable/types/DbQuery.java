package info.quavilor.pluggable.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.DbQuerySample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The source of a prepared query: the queried bucket, the query and its parameters, each a name
 * and the schema type of its value. The query names a parameter where a value goes as
 * {"$param": "name"}. In JSON: {"bucket": "/db/Person", "query": "{\"age\": {\"$gt\":
 * {\"$param\": \"min\"}}}", "parameters": {"min": "/db/Integer"}}.
 */
@Sample(DbQuerySample.class)
public class DbQuery {

	private final Bucket bucket;
	private final String query;
	private final Map<String, Bucket> parameters;

	public DbQuery(Bucket bucket, String query, Map<String, Bucket> parameters) {
		this.bucket = bucket;
		this.query = query;
		this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
	}

	public Bucket getBucket() {
		return bucket;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * @return the parameter names and types in their declared order
	 */
	public Map<String, Bucket> getParameters() {
		return parameters;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("bucket", bucket.getPath());
		json.addProperty("query", query);
		JsonObject params = new JsonObject();
		parameters.forEach((name, type) -> params.addProperty(name, type.getPath()));
		json.add("parameters", params);
		return json;
	}

	/**
	 * A query may also be given as a JSON object; parameters may be left out.
	 */
	public static DbQuery fromJson(JsonObject json) {
		JsonElement query = json.get("query");
		Map<String, Bucket> parameters = new LinkedHashMap<>();
		if (json.has("parameters")) {
			json.getAsJsonObject("parameters").entrySet()
					.forEach(e -> parameters.put(e.getKey(), Bucket.parse(e.getValue().getAsString())));
		}
		return new DbQuery(Bucket.parse(json.get("bucket").getAsString()).getAsDB(),
				query.isJsonPrimitive() ? query.getAsString() : query.toString(), parameters);
	}
}
