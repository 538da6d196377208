/*
 * Checks that longitude is within ±180 and latitude within ±90 degrees, bounds included.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

public class ShapeUtil {

    public static boolean isValidLngLat(double lng, double lat) {
        return (Math.abs(lng) <= 180 && Math.abs(lat) <= 90);
    }
}
