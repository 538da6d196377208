/*
 * Geospatial proximity test. The constructor parses the queried JSON object into a near expression
 * holding a centroid, its coordinate reference system, and distance bounds. Each match parses the
 * document value as stored geometry, projects it into the centroid's system, and checks its
 * minimum distance against the bounds.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.geo.CRS;
import zenmevan.filtering.mongodb.fast.geo.GeoNearExpression;
import zenmevan.filtering.mongodb.fast.geo.shapes.GeometryContainer;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class NearSphere extends Predicate {

	private GeoNearExpression nearQuery;

	public NearSphere(List<String> field, TypedValue value, EfficientQuery efficientQuery){
		super(field, value, efficientQuery);
		// The query payload must be a JSON element that is an object.
		JsonElement json = (JsonElement) value.value;
		extractQuery(json);
	}

	private void extractQuery(JsonElement elem){
		this.nearQuery = new GeoNearExpression();
		JsonObject obj = elem.getAsJsonObject();
		this.nearQuery.parseFrom(obj);
	}


	@Override
	public boolean computeMatchingStatus(TypedValue object) {
		// The document payload is parsed as stored geometry on every call, with no reuse between
		// calls.
		JsonElement json = (JsonElement) object.value;
		GeometryContainer geoContainer = new GeometryContainer();
		geoContainer.parseFromStorage(json,true);
		double distance = computeGeoNearDistance(geoContainer);
		// Both bounds are exclusive, so a distance exactly equal to minDistance or maxDistance
		// does not match.
		if(distance > nearQuery.minDistance && distance < nearQuery.maxDistance){
			return true;
		}
		return false;
	}

	private double computeGeoNearDistance(GeometryContainer geoContainer){
		CRS queryCRS = this.nearQuery.centroid.crs;
		// Geometry that cannot be projected into the query's system gives a distance of -1.
		if(!geoContainer.supportsProject(queryCRS)){
			return -1;
		}

		// Projection comes before measuring so both shapes use the same coordinate system.
		geoContainer.projectInto(queryCRS);

		return geoContainer.minDistance(this.nearQuery.centroid);
	}
}
