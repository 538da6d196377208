/*
 * Parses a near-style geo query object into a centroid and distance bounds for one field.
 * parseFrom first tries the legacy operators ($near, $geoNear, $nearSphere). Only when that finds
 * no point does it reset the bounds and read the $geometry form; both paths share
 * readDistanceBounds. It then fixes the units: for $nearSphere, FLAT legacy centroids have their
 * radian bounds scaled to metres. GeoJSON centroids, which GeoParser returns in the SPHERE system,
 * mark the query as wrapping.
 */
package zenmevan.filtering.mongodb.fast.geo;

import zenmevan.filtering.mongodb.fast.exceptions.SyntaxException;
import zenmevan.filtering.mongodb.fast.geo.shapes.PointWithCRS;
import zenmevan.filtering.mongodb.fast.geo.shapes.ShapeProjection;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;

public class GeoNearExpression {
	// Same radius as GeometryContainer uses for spherical distances.
	private static final double EARTH_RADIUS_IN_METERS = 6.3781E06;
	/**
	 * Replaced on every parseFrom call, and always in the SPHERE system when isNearSphere ends up
	 * true.
	 */
	public PointWithCRS centroid;
	/**
	 * Set only by the one-argument constructor; parseFrom never assigns it.
	 */
	public String field;
	public double minDistance;
	/**
	 * Double.MAX_VALUE is the no-upper-bound sentinel, and parseFrom leaves that sentinel
	 * unscaled.
	 */
	public double maxDistance;
	public boolean isNearSphere;
	public boolean unitsAreRadians;
	/**
	 * True whenever the centroid came from GeoJSON (SPHERE), for $near and $nearSphere alike.
	 */
	public boolean isWrappingQuery;
	
	public GeoNearExpression() {
		minDistance = 0.0D;
		maxDistance = Double.MAX_VALUE;
		isNearSphere = false;
		unitsAreRadians = false;
		isWrappingQuery = false;
	}
	
	public GeoNearExpression(String fieldName) {
		this.field = fieldName;
		minDistance = 0.0D;
		maxDistance = Double.MAX_VALUE;
		isNearSphere = false;
		unitsAreRadians = false;
		isWrappingQuery = false;
	}
	
	@Override
	public String toString() {
		return " field=" + field +
				" maxDist=" + maxDistance +
				" isNearSphere=" + isNearSphere;
	}

	/**
	 * Returns false when neither form yields a centroid, possibly leaving bounds set; on true the
	 * centroid, bounds and unit flags agree.
	 */
	public boolean parseFrom(JsonObject obj) {
		centroid = new PointWithCRS();
		boolean success = true;
		if (!parseLegacyQuery(obj)) {
			// The legacy attempt may have set a bound or the sphere flag before returning false,
			// so these are cleared before the GeoJSON form is read.
			minDistance = 0.0D;
			isNearSphere = false;
			maxDistance = Double.MAX_VALUE;
			success = parseNewQuery(obj);	
		}
		if (!success) {
			return success;
		}
		if (isNearSphere) {
			assert ShapeProjection.supportsProject(centroid, CRS.SPHERE) : "Legacy Point is out of bounds for spherical query";
			boolean isSphere = centroid.crs.equals(CRS.SPHERE);
			unitsAreRadians = !isSphere;
			isWrappingQuery = isSphere;
			centroid = ShapeProjection.projectInto(centroid, CRS.SPHERE);
			// Example: {$nearSphere: [x, y], $minDistance: 0.01} gives 0.01 * 6.3781E06 = 63781
			// metres.
			if (unitsAreRadians) {
				// Legacy $nearSphere bounds are in radians; NearSphere measures metres on the sphere.
				minDistance *= EARTH_RADIUS_IN_METERS;
				// Skipping the sentinel keeps Double.MAX_VALUE from overflowing to infinity when
				// multiplied.
				if (maxDistance != Double.MAX_VALUE)
					maxDistance *= EARTH_RADIUS_IN_METERS;
			}
		} else {
			unitsAreRadians = false;
			isWrappingQuery = centroid.crs.equals(CRS.SPHERE);
		}
		return true;
	}

	/**
	 * Throws SyntaxException, naming the first key, when none of the five recognized keys is
	 * present.
	 */
	private boolean parseLegacyQuery(JsonObject obj) {
		boolean hasGeometry = false;
		JsonElement embedded = null;
		if (obj.has("$near")) {
			embedded = obj.get("$near");
		} else if (obj.has("$geoNear")) {
			embedded = obj.get("$geoNear");
		} else if (obj.has("$nearSphere")) {
			embedded = obj.get("$nearSphere");
		    isNearSphere = true;
		} else if (obj.has("$minDistance")) {
			minDistance = obj.get("$minDistance").getAsDouble();
			assert minDistance >= 0.0D;
		} else if (obj.has("$maxDistance")) {
			maxDistance = obj.get("$maxDistance").getAsDouble();
			assert maxDistance >= 0.0D;
		} else {
			Map.Entry<String, JsonElement> elem = obj.entrySet().iterator().next();
			throw new SyntaxException("Invalid field names in geo near query " + elem.getKey());
		}
		
		if (embedded == null) {
			return false;
		}
		// Read before the point so that a three-element array's third value can override
		// $maxDistance.
		readDistanceBounds(obj);
		
		try {
			centroid = GeoParser.parseQueryPoint(embedded);
			hasGeometry = true;
		} catch (SyntaxException | JsonParseException exc) {
			// Fall back to the [x, y, maxDistance] array form; a three-element array fails the
			// point parse with a JsonParseException
			try {
				// centroid is still the blank point made in parseFrom, because the failed parse
				// never assigned it. This call fills it in as FLAT, so [1, 2, 5] gives point (1,
				// 2) and maxDistance 5.
				maxDistance = GeoParser.parsePointWithMaxDistance(embedded.getAsJsonArray(), centroid);
			} catch (SyntaxException exc2) {
				return false;
			}
			assert maxDistance > 0.0D;
			hasGeometry = true;
		}
		return hasGeometry;
	}
	
	/**
	 * Returns true only when $geometry is present, but bounds are read either way.
	 */
	private boolean parseNewQuery(JsonObject obj) {
		boolean hasGeometry = false;
		if (obj.has("$geometry")) {
			JsonElement embedded = obj.get("$geometry");
			centroid = GeoParser.parseQueryPoint(embedded);
			assert centroid.crs.equals(CRS.SPHERE) : "$near requires geojson point. Given: " + embedded.toString();
			hasGeometry = true;
		}
		readDistanceBounds(obj);
		return hasGeometry;
	}

	private void readDistanceBounds(JsonObject obj) {
		if (obj.has("$minDistance")) {
			minDistance = obj.get("$minDistance").getAsDouble();
			assert minDistance >= 0.0D;
		}
		if (obj.has("$maxDistance")) {
			maxDistance = obj.get("$maxDistance").getAsDouble();
			assert maxDistance >= 0.0D;
		}
	}
}
