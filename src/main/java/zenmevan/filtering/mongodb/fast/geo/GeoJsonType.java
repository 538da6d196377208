/*
 * GeoJSON geometry kinds that GeoParser.parseGeoJsonType maps from the "type" string.
 */
package zenmevan.filtering.mongodb.fast.geo;

public enum GeoJsonType {
	GEOJSON_UNKNOWN,
	GEOJSON_POINT,
	GEOJSON_LINESTRING,
	GEOJSON_POLYGON,
	GEOJSON_MULTI_POINT,
	GEOJSON_MULTI_LINESTRING,
	GEOJSON_MULTI_POLYGON,
	GEOJSON_GEOMETRY_COLLECTION;
}
