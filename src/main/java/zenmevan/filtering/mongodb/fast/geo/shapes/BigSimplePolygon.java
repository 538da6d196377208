/*
 * Wraps one S2Loop as an S2Region and answers containment and intersection queries against points,
 * cells, polygons and polylines. The loop may cover more than half the sphere, and isNormalized
 * records which case holds; the polygon queries use it to pick their method. Two lazily built
 * caches come from the loop: a one-loop S2Polygon of its normalized copy and a closed S2Polyline
 * of its vertices. Replacing the loop through init clears both caches so they are rebuilt from the
 * new loop.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import com.google.common.geometry.S2Cap;
import com.google.common.geometry.S2Cell;
import com.google.common.geometry.S2EdgeUtil;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.google.common.geometry.S2Polyline;
import com.google.common.geometry.S2Region;

import java.util.ArrayList;

public class BigSimplePolygon implements S2Region {

    private S2Loop loop;
    /**
     * Copied from loop.isNormalized(); false means the loop encloses more than half the sphere, so
     * its normalized border is the complement of the region.
     */
    private boolean isNormalized;
    private S2Polygon borderPoly;
    private S2Polyline borderLine;

    public BigSimplePolygon() {
    }

    /**
     * Shares the other polygon's loop object; isNormalized is copied and both caches start
     * empty.
     */
    public BigSimplePolygon(BigSimplePolygon polygon) {
        this.loop = polygon.loop;
        this.isNormalized = polygon.isNormalized;
    }

    public BigSimplePolygon(S2Loop loop) {
        this.loop = loop;
        this.isNormalized = loop.isNormalized();
    }

    public void init(S2Loop loop) {
        this.loop = loop;
        this.isNormalized = loop.isNormalized();
        this.borderLine = null;
        this.borderPoly = null;
    }

    public double getArea() {
        return loop.getArea();
    }

    public boolean contains(S2Polygon polygon) {
        S2Polygon polyBorder = getPolygonBorder();
        // When the loop is not normalized, the cached border is the inverted (complement) loop, so
        // the polygon lies inside this region exactly when it misses that complement.
        if (isNormalized) {
            return polyBorder.contains(polygon);
        }
        return !polyBorder.intersects(polygon);
    }

    public boolean contains(S2Point point) {
        return loop.contains(point);
    }

    @Override
    public boolean contains(S2Cell cell) {
        return loop.contains(cell);
    }

    public boolean intersects(S2Polygon polygon) {
        if (isNormalized) {
            S2Polygon polyBorder = getPolygonBorder();
            return polyBorder.intersects(polygon);
        }

        // Steps i past each loop's descendants, so only top-level loops of the polygon are tested
        // against this loop and holes are skipped.
        for (int i = 0; i < polygon.numLoops(); i = polygon.getLastDescendant(i) + 1) {
            S2Loop polyLoop = polygon.loop(i);
            if (loop.intersects(polyLoop)) {
                return true;
            }
        }
        return false;
    }

    public boolean intersects(S2Polyline line) {
        S2Polyline myLine = this.getLineBorder();

        if (myLine.numVertices() <= 0 || line.numVertices() <= 0) {
            return false;
        }

        // Cheap rejection: if the lat/lng rectangles of the two lines are disjoint, no edges can
        // cross.
        if (!myLine.getRectBound().intersects(line.getRectBound())) {
            return false;
        }

        for (int i = 1; i < myLine.numVertices(); ++i) {
            // The crosser fixes this border edge and starts at line's first vertex; each
            // robustCrossing call moves that start to the given vertex, so the inner loop walks
            // every edge of line in order. A result of 0 (shared vertex) or 1 (proper crossing)
            // counts as touching.
            S2EdgeUtil.EdgeCrosser crosser = new S2EdgeUtil.EdgeCrosser(myLine.vertex(i - 1), myLine.vertex(i), line.vertex(0));
            boolean returnVal = false;
            for (int j = 1; j < line.numVertices(); ++j) {
                if (crosser.robustCrossing(line.vertex(j)) >= 0) {
                    returnVal = true;
                }
            }
            if (returnVal) {
                return true;
            }
        }

        // With no edge touching the border, line lies wholly inside or wholly outside the loop, so
        // testing its first vertex decides the answer.
        if (loop.contains(line.vertex(0))) {
            return true;
        }

        return false;
    }

    public boolean intersects(S2Point point) {
        return this.contains(point);
    }

    public void invert() {
        loop.invert();
        isNormalized = loop.isNormalized();
    }

    public S2Polygon getPolygonBorder() {
        if (this.borderPoly != null) {
            return this.borderPoly;
        }

        // Normalizes a copy so the loop held here keeps its orientation; for a loop over half the
        // sphere the copy becomes its complement.
        S2Loop loopClone = new S2Loop(loop);
        loopClone.normalize();

        ArrayList<S2Loop> loops = new ArrayList<>();
        loops.add(loopClone);
        this.borderPoly = new S2Polygon(loops);
        return this.borderPoly;
    }

    public S2Polyline getLineBorder() {
        if (this.borderLine != null) {
            return this.borderLine;
        }

        ArrayList<S2Point> points = new ArrayList<>();
        int numVertices = loop.numVertices();
        // Goes one past the last vertex so the line closes back on the first one
        for (int i = 0; i <= numVertices; ++i) {
            points.add(loop.vertex(i));
        }

        this.borderLine = new S2Polyline(points);
        return this.borderLine;
    }

    @Override
    public S2Cap getCapBound() {
        return loop.getCapBound();
    }

    @Override
    public S2LatLngRect getRectBound() {
        return loop.getRectBound();
    }

    @Override
    public boolean mayIntersect(S2Cell cell) {
        return loop.mayIntersect(cell);
    }

    public boolean virtualContainsPoint(S2Point point) {
        return true;
    }
}
