/*
 * Holds one parsed geometry, read from a query operand or a stored JSON value, and reports its
 * coordinate reference system, projects it into another CRS and measures distance to a point. The
 * parse methods assign only the point field, while projectInto also handles a polygon. A container
 * without a point reports FLAT as its native CRS.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import zenmevan.filtering.mongodb.fast.exceptions.SyntaxException;
import zenmevan.filtering.mongodb.fast.geo.CRS;
import zenmevan.filtering.mongodb.fast.geo.GeoJsonType;
import zenmevan.filtering.mongodb.fast.geo.GeoParser;
import zenmevan.filtering.mongodb.fast.geo.GeoSpecifier;

import com.google.common.geometry.S2LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Point or Region (we don't support "multi" geometry).
 */
public class GeometryContainer {
    // Only one of these is non-NULL.
    private PointWithCRS point;
    private PolygonWithCRS polygon;

    public void parseFromQuery(JsonElement elem) {
        GeoSpecifier specifier = GeoParser.parseGeoSpecifier(elem);
        if (specifier.equals(GeoSpecifier.UNKNOWN))
            throw new SyntaxException("Unknown geo specifier " + specifier);

        if (specifier.equals(GeoSpecifier.GEOMETRY)) {
            // An array operand under a GEOMETRY specifier leaves the container unchanged.
            if (elem.isJsonArray()) {
                return;
            }

            JsonObject obj = elem.getAsJsonObject();
            // The object form carries its GeoJSON under the "$geometry" key.
            parseFromGeoJson(obj.getAsJsonObject("$geometry"));
        }
    }

    public void isSimpleContainer(JsonObject obj, boolean allowAddress) {
        throw new UnsupportedOperationException();
    }

    public boolean isSimpleContainer(JsonObject obj) {
        throw new UnsupportedOperationException();
    }

    public boolean isPoint() {
        return point != null;
    }

    // Get the CRS in which this geometry was defined
    public CRS getNativeCRS() {
        if (point != null) return point.crs;
        return CRS.FLAT;
    }

    // Can this geometry be represented in another CRS without information loss?
    // Only a point can be checked; without one this returns false.
    public boolean supportsProject(CRS otherCrs) {
        if (point != null)
            return ShapeProjection.supportsProject(this.point, otherCrs);

        return false;
    }

    public void projectInto(CRS otherCrs) { // Convert shape to another CRS (inplace)
        // Already in the target CRS, so there is nothing to convert.
        if (otherCrs.equals(getNativeCRS())) return;

        if (polygon != null) {
            polygon = ShapeProjection.projectInto(this.polygon, otherCrs);
            return;
        }

        assert (point != null);
        point = ShapeProjection.projectInto(this.point, otherCrs);
    }

    public double minDistance(PointWithCRS otherPoint) {
        CRS crs = this.getNativeCRS();
        // Flat geometry uses plain planar distance; a spherical other point is first turned into
        // (lng, lat) degrees so both use the legacy x/y order.
        if (crs.equals(CRS.FLAT)) {
            assert (point != null);
            if (otherPoint.crs.equals(CRS.FLAT)) {
                return point.oldPoint.distance(otherPoint.oldPoint);
            }
            S2LatLng latLng = new S2LatLng(otherPoint.point);
            Point latLngPoint = new Point(latLng.lng().degrees(), latLng.lat().degrees());
            return point.oldPoint.distance(latLngPoint);
        }

        assert (point.crs.equals(CRS.SPHERE));
        double minDistance = -1;
        if (point != null) {
            // Angle between the two points in radians; multiplying by the radius below turns it
            // into meters along the surface.
            minDistance = S2Distance.distanceRad(otherPoint.point, point.point);
        }

        assert (minDistance != -1);
        return minDistance * kRadiusOfEarthInMeters();
    }

    private double kRadiusOfEarthInMeters() {
        return 6.3781E06;
    }

    public boolean supportsContains() {
        throw new UnsupportedOperationException();
    }

    public void parseFromGeoJson(JsonObject obj) {
        parseFromGeoJson(obj, false);
    }

    private void parseFromGeoJson(JsonObject obj, boolean skipValidation) {
        GeoJsonType type = GeoParser.parseGeoJsonType(obj);
        if (type.equals(GeoJsonType.GEOJSON_UNKNOWN))
            throw new SyntaxException("Unknown GeoJson type: " + type);

        // Only GeoJSON points are stored; any other known type returns with both fields untouched.
        if (type.equals(GeoJsonType.GEOJSON_POINT)) {
            point = GeoParser.parseGeoJsonPoint(obj);
        }
    }

    public void parseFromStorage(JsonElement elem, boolean skipValidation) {
        if (elem.isJsonArray()) {
            point = GeoParser.parseLegacyPoint(elem, true);
        } else if (!elem.isJsonObject()) {
            throw new SyntaxException("Invalid Json given");
        } else {
            JsonObject obj = elem.getAsJsonObject();
            Iterator<Map.Entry<String, JsonElement>> iter = obj.entrySet().iterator();
            // An empty object has no first value to inspect, so it is rejected.
            if (!iter.hasNext())
                throw new SyntaxException("Invalid Json given");

            // A numeric first value means a legacy point, otherwise GeoJSON
            Map.Entry<String, JsonElement> first = iter.next();
            try {
                // getAsDouble throws for a non-numeric string, an object or an array, which routes
                // to the GeoJSON parser; the catch also covers a failure inside parseLegacyPoint,
                // which likewise falls back to GeoJSON parsing.
                first.getValue().getAsDouble();
                point = GeoParser.parseLegacyPoint(elem, true);
            } catch (Exception exc) {
                point = GeoParser.parseGeoJsonPoint(obj);
            }
        }
    }
}
