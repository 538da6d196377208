/*
 * Returns the great-circle angle between two S2 points in radians via S1Angle; scale it by a
 * sphere radius to get surface distance.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2Point;

public class S2Distance {

    public static double distanceRad(S2Point pointA, S2Point pointB) {
        S1Angle angle = new S1Angle(pointA, pointB);
        return angle.radians();
    }
}
