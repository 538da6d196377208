/*
 * Axis-aligned rectangle in plane coordinates, kept as a min and a max corner, with interval
 * helpers that accept an optional fudge tolerance. truncate, fudge and expandToInclude change the
 * corner Points in place, so any code holding those Point objects sees the change.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

@SuppressWarnings("DuplicatedCode")
public final class Box {
    public Point min;
    public Point max;

    public Box() {
    }

    /**
     * Square box: with x=1, y=2, maxDim=3 the corners are (1,2) and (4,5).
     */
    public Box(double x, double y, double maxDim) {
        min = new Point(x, y);
        max = new Point(x + maxDim, y + maxDim);
    }

    public Box(Point min, Point max) {
        init(min, max);
    }


    @Override
    public boolean equals(Object other) {
        if (other == null || (getClass() != other.getClass())) {
            return false;
        }

        Box otherBox = (Box) other;
        return this.min.equals(otherBox.min) && this.max.equals(otherBox.max);
    }

    public void init(Box other) {
        init(other.min, other.max);
    }

    /**
     * Builds fresh corner points and sorts each axis, so min<=max holds even for swapped input:
     * (5,1),(2,4) becomes (2,1) and (5,4).
     */
    public void init(Point min, Point max) {
        this.min = new Point(Math.min(min.x, max.x), Math.min(min.y, max.y));
        this.max = new Point(Math.max(min.x, max.x), Math.max(min.y, max.y));
    }

    @Override
    public String toString() {
        return min.toString() + " -->> " + max.toString();
    }

    /**
     * Fudge widens the interval at both ends: min=0, max=10, fudge=0.5 accepts cur from -0.5 to
     * 10.5.
     */
    public boolean between(double min, double max, double cur, double fudge) {
        return cur + fudge >= min && cur <= max + fudge;
    }

    public boolean between(double min, double max, double cur) {
        return between(min, max, cur, 0);
    }

    public boolean onBoundary(double limit, double val) {
        return onBoundary(limit, val, 0);
    }

    public boolean onBoundary(double limit, double val, double fudge) {
        return (val >= limit - fudge && val <= limit + fudge);
    }

    /**
     * Gives a bound of the overlap of intervals a and b: with min true the start, otherwise an
     * end. For a=[0,5], b=[3,8] it yields 3 or 5; for a=[4,10], b=[0,6] it yields 4 or 6; disjoint
     * intervals give an empty MidValue. The asserts run only when assertions are enabled.
     */
    public MidValue mid(double amin, double amax, double bmin, double bmax, boolean min) {
        assert (amin <= amax);
        assert (bmin <= bmax);

        if (amin < bmin) {
            if (amax < bmin) return new MidValue();
            double value = (min ? bmin : amax);
            return new MidValue(value);
        }
        if (amin > bmax) {
            return new MidValue();
        }
        double value = (min ? amin : bmax);
        return new MidValue(value);
    }

    public boolean intersects(Box other) {
        // Per axis, the intervals overlap when either end of other lies in this interval or this
        // start lies in other; the third test catches other enclosing this, e.g. this=[2,3],
        // other=[0,5].
        boolean x = between(this.min.x, this.max.x, other.min.x) || between(this.min.x, this.max.x, other.max.x) ||
                between(other.min.x, other.max.x, this.min.x);
        boolean y = between(this.min.y, this.max.y, other.min.y) || between(this.min.y, this.max.y, other.max.y) ||
                between(other.min.y, other.max.y, this.min.y);
        return x && y;
    }

    public double area() {
        return (max.x - min.x) * (max.y - min.y);
    }

    public double maxDim() {
        return Math.max(max.x - min.x, max.y - min.y);
    }

    public Point center() {
        return new Point((min.x + max.x) / 2, (min.y + max.y) / 2);
    }

    /**
     * Clamps both axes to the same [min, max] range.
     */
    public void truncate(double min, double max) {
        if (this.min.x < min) this.min.x = min;
        if (this.min.y < min) this.min.y = min;

        if (this.max.x > max) this.max.x = max;
        if (this.max.y > max) this.max.y = max;
    }

    public void fudge(double error) {
        min.x -= error;
        min.y -= error;
        max.x += error;
        max.y += error;
    }

    public void expandToInclude(Point point) {
        this.min.x = Math.min(this.min.x, point.x);
        this.min.y = Math.min(this.min.y, point.y);

        this.max.x = Math.max(this.max.x, point.x);
        this.max.y = Math.max(this.max.y, point.y);
    }

    /**
     * Returns true if either coordinate of the point (pt.x, pt.y) lies on a min/max bound of this box,
     * allowing for some 'fudge factor'.
     */
    public boolean onBoundary(Point pt, double fudge) {
        return onBoundary(min.x, pt.x, fudge)
                || onBoundary(max.x, pt.x, fudge)
                || onBoundary(min.y, pt.y, fudge)
                || onBoundary(max.y, pt.y, fudge);
    }

    /**
     * Returns true if the point (x, y) is inside this box, allowing for some 'fudge factor'
     */
    public boolean inside(double pointX, double pointY, double fudge) {
        return between(this.min.x, this.max.x, pointX, fudge) && between(this.min.y, this.max.y, pointY, fudge);
    }

    public boolean inside(Point pt, double fudge) {
        return inside(pt.x, pt.y, fudge);
    }

    /**
     * Returns true if the box `inner` is contained within this box.
     */
    public boolean contains(Box inner, double fudge) {
        return inside(inner.min, fudge) && inside(inner.max, fudge);
    }
}
