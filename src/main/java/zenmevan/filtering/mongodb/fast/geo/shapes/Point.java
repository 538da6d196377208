package zenmevan.filtering.mongodb.fast.geo.shapes;

/**
 * Mutable flat point. For geo points x is the longitude and y the latitude, in degrees.
 */
public final class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance in the plane: (0, 0) to (3, 4) gives 5.
     */
    public double distance(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || (getClass() != other.getClass())) {
            return false;
        }

        Point otherPoint = (Point) other;
        return Double.compare(x, otherPoint.x) == 0 && Double.compare(y, otherPoint.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
