package zenmevan.filtering.mongodb.fast.geo.shapes;

import zenmevan.filtering.mongodb.fast.geo.CRS;

import com.google.common.geometry.S2Cell;
import com.google.common.geometry.S2Point;

/**
 * A point annotated with the CRS it is expressed in.
 */
public class PointWithCRS {
    // The (native) CRS from which the degrees originated
    public CRS crs = CRS.UNSET;

    // S2 point and cell for calc.
    public S2Point point;
    /**
     * ShapeProjection rebuilds the cell whenever it sets point. oldPoint holds x as longitude and
     * y as latitude, in degrees.
     */
    public S2Cell cell;

    // old geo point
    public Point oldPoint;
}
