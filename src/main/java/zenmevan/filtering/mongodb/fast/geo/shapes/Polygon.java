/*
 * Ordered list of planar points that equals compares vertex by vertex, in order; bounds and
 * centroid are fields that init resets to null.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import java.util.ArrayList;
import java.util.Objects;

public class Polygon {

    private ArrayList<Point> points = new ArrayList<>();

    private Box bounds;
    private Point centroid;

    public Polygon() {

    }

    public Polygon(ArrayList<Point> points) {
        init(points);
    }


    @Override
    public boolean equals(Object other) {
        if (other == null || (getClass() != other.getClass())) {
            return false;
        }

        Polygon otherPoly = (Polygon) other;
        if (this.size() != otherPoly.size()) {
            return false;
        }
        for (int i = 0; i < this.size(); i++) {
            if (!Objects.equals(this.points.get(i), otherPoly.points().get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the point references into the existing list, so later changes to the caller's list
     * don't reach this polygon, though the Point objects themselves are shared.
     */
    public void init(ArrayList<Point> points) {
        this.points.clear();
        this.bounds = null;
        this.centroid = null;
        this.points.addAll(points);
    }

    public void init(Polygon other) {
        this.init(other.points());
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public ArrayList<Point> points() {
        return points;
    }

    public int size() {
        return points.size();
    }
}
