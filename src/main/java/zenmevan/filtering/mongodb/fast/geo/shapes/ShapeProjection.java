/*
 * Decides whether a point or polygon can move between coordinate reference systems, and performs
 * the move by mutating and returning the same object. supportsProject guards projectInto only
 * through asserts, which run only with assertions enabled.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import zenmevan.filtering.mongodb.fast.geo.CRS;

import com.google.common.geometry.S2Cell;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Point;

public class ShapeProjection {

    public static boolean supportsProject(PointWithCRS point, CRS crs) {
        if (point.crs.equals(crs))
            return true;

        if (point.crs.equals(CRS.SPHERE))
            return true;

        // A flat point converts to the sphere only if its x and y fall in longitude and latitude
        // range.
        assert (point.crs.equals(CRS.FLAT));
        return ShapeUtil.isValidLngLat(point.oldPoint.x, point.oldPoint.y);
    }

    public static boolean supportsProject(PolygonWithCRS polygon, CRS crs) {
        if (polygon.crs.equals(crs))
            return true;

        // For polygons only the identity and STRICT_SPHERE to SPHERE are allowed.
        if (polygon.crs.equals(CRS.STRICT_SPHERE) && crs.equals(CRS.SPHERE))
            return true;

        return false;
    }

    public static PointWithCRS projectInto(PointWithCRS point, CRS crs) {
        assert (supportsProject(point, crs));
        if (point.crs.equals(crs)) return point;

        if (point.crs.equals(CRS.FLAT)) {
            assert (crs.equals(CRS.SPHERE));

            // oldPoint keeps x as longitude and y as latitude, hence the swapped argument order;
            // normalized() clamps latitude to ±90 and wraps longitude into ±180.
            S2LatLng ll = S2LatLng.fromDegrees(point.oldPoint.y, point.oldPoint.x).normalized();
            assert(ll.isValid());
            point.point = ll.toPoint();
            point.cell = new S2Cell(point.point);
            point.crs = CRS.SPHERE;
            return point;
        }

        assert (point.crs.equals(CRS.SPHERE) && crs.equals(CRS.FLAT));
        point.point = new S2Point();
        point.cell = new S2Cell(point.point);
        point.crs = CRS.FLAT;
        return point;
    }

    public static PolygonWithCRS projectInto(PolygonWithCRS polygon, CRS crs) {
        assert (supportsProject(polygon, crs));
        if (polygon.crs.equals(crs)) return polygon;

        // Only STRICT_SPHERE to SPHERE remains here.
        assert (polygon.crs.equals(CRS.STRICT_SPHERE) && crs.equals(CRS.SPHERE));
        // Only the label changes; the geometry fields stay as they are.
        polygon.crs = CRS.SPHERE;
        return polygon;
    }
}
