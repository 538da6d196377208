/*
 * Holds a single shared metadata key string constant, "backendType".
 */
package info.quavilor.predefined;

public class QuavilorMetaDataFields {
  public static final String BACKEND_TYPE_FIELD="backendType";
}
