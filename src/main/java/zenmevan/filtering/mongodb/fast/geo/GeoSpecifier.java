/*
 * Geo shape operators that GeoParser.parseGeoSpecifier recognizes, with UNKNOWN otherwise.
 */
package zenmevan.filtering.mongodb.fast.geo;

public enum GeoSpecifier {
	UNKNOWN,
	BOX,
	CENTER,
	POLYGON,
	CENTER_SPHERE,
	GEOMETRY;
}
