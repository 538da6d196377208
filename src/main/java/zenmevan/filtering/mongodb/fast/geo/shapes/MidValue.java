/*
 * Optional number from Box.mid: isMid false (value 0.0) for no overlap, else true with the bound.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

public class MidValue {
    public boolean isMid;
    public double value;

    public MidValue() {
        isMid = false;
        value = 0.0;
    }

    public MidValue(double value) {
        isMid = true;
        this.value = value;
    }
}
