/*
 * Holds the forms a polygon may take (an S2Polygon, a BigSimplePolygon and a planar Polygon), with
 * crs naming its reference system; ShapeProjection relabels crs.
 */
package zenmevan.filtering.mongodb.fast.geo.shapes;

import zenmevan.filtering.mongodb.fast.geo.CRS;

import com.google.common.geometry.S2Polygon;

// CRS annotated S2Polygon wrapper
public class PolygonWithCRS {
    public CRS crs;
    public S2Polygon s2Polygon;

    public BigSimplePolygon bigPolygon;

    public Polygon oldPolygon;
}
