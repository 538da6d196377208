/*
 * Holds three shared string constants whose values equal their own names.
 */
package info.quavilor.predefined;

public class AssetCacheStatus {
  public static String ORIGIN = "ORIGIN";
  public static String COLLAPSED = "COLLAPSED";
  public static String STORAGE = "STORAGE";
}
