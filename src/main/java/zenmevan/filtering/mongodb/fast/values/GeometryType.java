/*
 * Holds a geometry's type name and a list of numeric coordinates, either given directly or read
 * from the type and coordinates members of a JSON object.
 */
package zenmevan.filtering.mongodb.fast.values;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GeometryType {
   private String type;
   private List<BigDecimal> coordinates;

   public GeometryType(String type, List<BigDecimal> coordinates) {
      this.type = type;
      this.coordinates = coordinates;
   }

   public GeometryType(JsonObject obj) {
      // A missing type or coordinates member makes get return null, so this constructor throws
      // NullPointerException; every coordinate must convert through getAsBigDecimal.
      this.type = obj.get("type").getAsString();
      coordinates = new ArrayList<>();
      JsonArray coordArr = obj.get("coordinates").getAsJsonArray();
      for (final JsonElement coord : coordArr) {
         coordinates.add(coord.getAsBigDecimal());
      }
   }

   public String getType() {
      return type;
   }

   public List<BigDecimal> getCoordinates() {
      return coordinates;
   }
}
