/*
 * Clamps a count between two bounds; if atLeast is greater than atMost, atLeast wins.
 */
package info.quavilor.util;

public class MathUtil {

    public static int betweenBounds(int count, int atLeast, int atMost) {

        return Math.max(atLeast, Math.min(atMost, count));

    }

}
