package zenmevan.filtering.mongodb.fast.geo;

public enum CRS {
	/**
	 * GeoParser never assigns UNSET; it yields only FLAT, SPHERE or STRICT_SPHERE.
	 */
	UNSET,
	/**
	 * 2D geometry
	 */
	FLAT,
	/**
	 * Shape is bounded such that edges always intersect 2 or 0 antipodes, 
	 * such as a ring around the equator, or quadrant of one hemisphere.
	 */
	SPHERE,
	/**
	 * Shape is bounded such that edges always intersect 2 or 0 antipodes, 
	 * such as a ring around the equator, or quadrant of one hemisphere, and
	 * that it uses the full intersection rather than picking the smallest
	 * containing solid angle.
	 */
	STRICT_SPHERE;
}
