package zenmevan.filtering.mongodb.fast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.List;
import java.util.Map;

/**
 * Base for compiled queries bound to one streaming query. The defaults suit queries that keep no
 * result state.
 */
public abstract class EfficientQuery {

	protected ServerStreamingQuery streamingQuery;
	
	public EfficientQuery(ServerStreamingQuery streamingQuery) {
		this.streamingQuery = streamingQuery;
	}

	public abstract boolean compliesWithStructure(JsonObject document);
	
	public abstract boolean matches(JsonObject document);
	
	/**
	 * @param change
	 * @return true if the document matches and either the query is a root query (channel) subscription or the update is public
	 */
	public boolean matches(JsonObject document, ObjectUpdate change) {
		// Root queries see every update. Others see only public ones, and then the document is
		// never evaluated.
		return (streamingQuery.isRoot() || (change.isPublic())) && matches(document);
	};
	
	public abstract boolean matches(JsonElement document);

	/**
	 * @param matchesAndMismatches
	 * @param change 
	 * @return Always returns unmodified matches+mismatches list, unless in order-by case.
	 */
	public Map<ServerStreamingQuery, List<ServerObjectMatch>> postprocess(Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches, ObjectUpdate change) {
		// Default: the matches pass through unchanged.
		return matchesAndMismatches;
	}

	/**
	 * Always true, except for order-by queries, where it returns true only if the result is secure.
	 */
	public boolean isActive() {
		return true;
	}

	public boolean isNearSphereGeo() {
		return false;
	}

}
