/*
 * Converts Gson JSON fragments of geo queries into the package's geo types: operator and GeoJSON
 * type classification, flat points, CRS names and GeoJSON points. Legacy points, from an array or
 * a two-member object, come back in the FLAT system. GeoJSON points are bounds-checked and
 * projected into SPHERE by ShapeProjection. Failures surface as SyntaxException or as Gson's
 * JsonParseException. GeoNearExpression relies on a three-element array raising JsonParseException
 * to switch to its point-with-distance fallback.
 */
package zenmevan.filtering.mongodb.fast.geo;

import zenmevan.filtering.mongodb.fast.exceptions.SyntaxException;
import zenmevan.filtering.mongodb.fast.geo.shapes.Point;
import zenmevan.filtering.mongodb.fast.geo.shapes.PointWithCRS;
import zenmevan.filtering.mongodb.fast.geo.shapes.ShapeProjection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Iterator;
import java.util.Map;

public class GeoParser {
	/**
	 * In parseGeoJsonCRS the first two names select CRS.SPHERE and the strict-winding name selects
	 * CRS.STRICT_SPHERE.
	 */
	public static final String CRS_CRS84 = "urn:ogc:def:crs:OGC:1.3:CRS84";
	public static final String CRS_EPSG_4326 = "EPSG:4326";
    public static final String CRS_STRICT_WINDING = "urn:x-mongodb:crs:strictwinding:EPSG:4326";
    
	/**
	 * Keys are checked in a fixed order and the first match wins, so {$box: ..., $polygon: ...}
	 * gives BOX; non-objects give UNKNOWN.
	 */
	public static GeoSpecifier parseGeoSpecifier(JsonElement elem) {
		if (!elem.isJsonObject()) {
			return GeoSpecifier.UNKNOWN;
		}
		JsonObject obj = elem.getAsJsonObject();
		if (obj.has("$box")) {
			return GeoSpecifier.BOX;
		} else if (obj.has("$center")) {
			return GeoSpecifier.CENTER;
		} else if (obj.has("$polygon")) {
			return GeoSpecifier.POLYGON;
		} else if (obj.has("$centerSphere")) {
			return GeoSpecifier.CENTER_SPHERE;
		} else if (obj.has("$geometry")) {
			return GeoSpecifier.GEOMETRY;
		}
		return GeoSpecifier.UNKNOWN;
	}

	/**
	 * Matching is exact and case-sensitive, so "point" or a missing type gives GEOJSON_UNKNOWN.
	 */
	public static GeoJsonType parseGeoJsonType(JsonObject elem) {
		if (!elem.has("type")){
			return GeoJsonType.GEOJSON_UNKNOWN;
		}
		String type = elem.get("type").getAsString();
		
		switch (type) {
		case "Point":
			return GeoJsonType.GEOJSON_POINT;
		case "LineString":
			return GeoJsonType.GEOJSON_LINESTRING;
		case "Polygon":
			return GeoJsonType.GEOJSON_POLYGON;
		case "MultiPoint":
			return GeoJsonType.GEOJSON_MULTI_POINT;
		case "MultiLineString":
			return GeoJsonType.GEOJSON_MULTI_LINESTRING;
		case "MultiPolygon":
			return GeoJsonType.GEOJSON_MULTI_POLYGON;
		case "GeometryCollection":
			return GeoJsonType.GEOJSON_GEOMETRY_COLLECTION;
		default:
			return GeoJsonType.GEOJSON_UNKNOWN;
		}
	}

	/**
	 * Only arrays and objects are accepted; a JSON primitive or JSON null raises SyntaxException.
	 */
	public static Point parseFlatPoint(JsonElement elem, boolean allowAddlFields) {
		if (elem.isJsonArray()) {
			return parseFlatPointFromJsonArray(elem.getAsJsonArray(), allowAddlFields);
		} else if (elem.isJsonObject()) {
			return parseFlatPointFromJsonObject(elem.getAsJsonObject(), allowAddlFields);
		}
		throw new SyntaxException("Invalid Json Construct given");
	}
	
	/**
	 * Key names are ignored: the first two members in iteration order become x and y, so {lng: 10,
	 * lat: 20} gives (10, 20).
	 */
	private static Point parseFlatPointFromJsonObject(JsonObject obj, boolean allowAddlFields) {
		Iterator<Map.Entry<String, JsonElement>> iter = obj.entrySet().iterator();
		if (!iter.hasNext()) {
			throw new SyntaxException("Point must contain x member");
		}
		double x = iter.next().getValue().getAsDouble();
		if (!iter.hasNext()) {
			throw new SyntaxException("Point must contain y member");
		}
		double y = iter.next().getValue().getAsDouble();
		if (!allowAddlFields && obj.entrySet().size() > 2) {
			throw new SyntaxException("Point must only contain 2 numeric values");
		}
		// Only infinities are rejected here; the longitude and latitude range check happens in
		// parseGeoJsonPoint.
		if (Double.isInfinite(x) || Double.isInfinite(y)) {
			throw new SyntaxException("Point coordinates must be finite numbers");
		}
		return new Point(x, y);
	}
	
	/**
	 * Size errors here are JsonParseException rather than SyntaxException, e.g. [1, 2, 300] with
	 * allowAddlFields false.
	 */
	private static Point parseFlatPointFromJsonArray(JsonArray arr, boolean allowAddlFields) {
		if (arr.size() < 2) {
			throw new JsonParseException("Point must contain 2 or more elements");
		}
		double x = arr.get(0).getAsDouble();
		double y = arr.get(1).getAsDouble();
		if (!allowAddlFields && arr.size() > 2) {
			throw new JsonParseException("Point must only contain 2 numeric values");
		}
		if (Double.isInfinite(x) || Double.isInfinite(y)) {
			throw new SyntaxException("Point coordinates must be finite numbers");
		}
		return new Point(x, y);
	}
	
	public static Point parseFlatPoint(JsonElement elem) {
		return parseFlatPoint(elem, false);
	}
	
	/**
	 * A missing crs member defaults to SPHERE. Otherwise type must be "name" with a properties
	 * object holding a known name, or JsonParseException is thrown.
	 */
	public static CRS parseGeoJsonCRS(JsonObject obj, boolean allowStrictSphere) {
		JsonObject crsJson = obj.getAsJsonObject("crs");
		if (crsJson == null) {
			return CRS.SPHERE;
		}
		if (crsJson.has("type") && crsJson.get("type").getAsString().equals("name")) {
			JsonObject properties = crsJson.getAsJsonObject("properties");
			if (properties == null) {
				throw new JsonParseException("CRS must have field \"properties\" which is an object");
			}
			String name = properties.get("name").getAsString();
			if (name.equals(CRS_CRS84) || name.equals(CRS_EPSG_4326)) {
				return CRS.SPHERE;
			} else if (name.equals(CRS_STRICT_WINDING)) {
				// STRICT_SPHERE is allowed only when the caller passes true; the one-argument
				// overload passes false.
				if (!allowStrictSphere) {
					throw new JsonParseException("Strict winding order is only supported by polygon");
				}
				return CRS.STRICT_SPHERE;
			} else {
				throw new JsonParseException("Unknown CRS name: " + name);
			}
		} else {
			throw new JsonParseException("GeoJSON CRS must have field \"type\": \"name\"");					
		}
	}
	
	public static CRS parseGeoJsonCRS(JsonObject obj) {
		return parseGeoJsonCRS(obj, false);
	}
	
	public static PointWithCRS parseGeoJsonPoint(JsonObject obj) {
		PointWithCRS point = new PointWithCRS();
		// Extra coordinates are allowed, so [lng, lat, alt] is accepted and only the first two
		// values are used.
		point.oldPoint = parseFlatPoint(obj.get("coordinates"), true);
		// Marked FLAT first so ShapeProjection can check the raw values before projecting them
		// into SPHERE.
		point.crs = CRS.FLAT;
		
		if (!ShapeProjection.supportsProject(point, CRS.SPHERE)) {
			throw new SyntaxException("longitude/latitude is out of bounds, lng: " + point.oldPoint.x +
					" lat: " + point.oldPoint.y);
		}
		return ShapeProjection.projectInto(point, CRS.SPHERE);
	}
	
	/**
	 * Any non-array is treated as a GeoJSON point object, and its crs member is not consulted on
	 * this path.
	 */
	private static PointWithCRS parsePoint(JsonElement elem, boolean allowAddlFields) {
		if (elem.isJsonArray()) {
			return parseLegacyPoint(elem, allowAddlFields);
		} else {
			JsonObject obj = elem.getAsJsonObject();
			return parseGeoJsonPoint(obj);
		}
	}
	
	public static PointWithCRS parseLegacyPoint(JsonElement elem, boolean allowAddlFields) {
		PointWithCRS point = new PointWithCRS();
		point.crs = CRS.FLAT;
		point.oldPoint = parseFlatPoint(elem, allowAddlFields);
		return point;
	}
	
	/**
	 * Legacy query points may not carry extra array elements or object members, but GeoJSON
	 * coordinates still may.
	 */
	public static PointWithCRS parseQueryPoint(JsonElement elem) {
		return parsePoint(elem, false);
	}
	
	/**
	 * Returns -1.0 and leaves out untouched unless the array has exactly three elements. Otherwise
	 * [1, 2, 5] stores (1, 2) as a FLAT point in out and returns 5.
	 */
	public static double parsePointWithMaxDistance(JsonArray arr, PointWithCRS out) {
		if (arr.size() != 3) {
			return -1.0; 
		}
		Point point = new Point(arr.get(0).getAsDouble(), arr.get(1).getAsDouble());
		out.oldPoint = point;
		out.crs = CRS.FLAT;
		return arr.get(2).getAsDouble();
	}
}
