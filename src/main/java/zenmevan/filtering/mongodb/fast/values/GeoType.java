/*
 * A latitude/longitude point, checked to lie within ±90 and ±180 degrees, that computes
 * great-circle distances to another point. Its TypedValue payload is the two original BigDecimals
 * tagged as an array, while double copies drive the math. radiansTo gives the central angle, and
 * kilometersTo and milesTo scale it by an Earth radius and round the result.
 */
package zenmevan.filtering.mongodb.fast.values;

import zenmevan.filtering.mongodb.fast.Type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class GeoType extends TypedValue {
   private static final double DEG_TO_RAD = 0.017453292519943295;
   private static final double EARTH_RADIUS_IN_KILOMETERS = 6371;
   private static final double EARTH_RADIUS_IN_MILES = 3956;

   private final double latitude;
   private final double longitude;

   public GeoType(BigDecimal latitude, BigDecimal longitude) {
      super(Type.TYPE_ARRAY, Arrays.asList(latitude, longitude));
      this.latitude = latitude.doubleValue();
      this.longitude = longitude.doubleValue();

      if (this.latitude < -90 || this.latitude > 90) {
         throw new IllegalArgumentException("Latitude " + this.latitude + " is not in bound of -90 <= latitude <= 90");
      }

      if (this.longitude < -180 || this.longitude > 180) {
         throw new IllegalArgumentException("Longitude " + this.longitude + " is not in bound of -180 <= longitude <= 180");
      }
   }

   public double kilometersTo(GeoType point) {
      return truncate(EARTH_RADIUS_IN_KILOMETERS * radiansTo(point), 3);
   }

   public double milesTo(GeoType point) {
      return truncate(EARTH_RADIUS_IN_MILES * radiansTo(point), 3);
   }

   /**
    * Rounds half-up rather than cutting off, e.g. 10007.5434 becomes 10007.543.
    */
   private double truncate(double value, int decimalPoints) {

      BigDecimal bd = new BigDecimal(value);
      bd = bd.setScale(decimalPoints, RoundingMode.HALF_UP);
      return bd.doubleValue();
   }

   public double radiansTo(GeoType point) {
      GeoType from = this;
      GeoType to = point;

      double rad1 = from.latitude * DEG_TO_RAD;
      double rad2 = to.latitude * DEG_TO_RAD;
      double dLng = (to.longitude - from.longitude) * DEG_TO_RAD;
      // Spherical law of cosines; e.g. (0,0) to (0,90) gives a cosine of 0, an angle of π/2 and
      // 10007.543 km.
      double cos = Math.sin(rad1) * Math.sin(rad2) + Math.cos(rad1) * Math.cos(rad2) * Math.cos(dLng);
      // Clamping keeps floating-point error from pushing the cosine just past ±1, where acos would
      // return NaN.
      return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
   }

   @Override
   public String getString() {
      if (stringRepresentation == null) {
         // Computed once and cached in the inherited field, e.g. 12.5;-3.0.
         stringRepresentation = latitude + ";" + longitude;
      }
      return stringRepresentation;
   }

   public String toJSON() {
      return "{latitude:" + latitude + ",longitude:" + longitude + "}";
   }
}
