/*
 * Lists header names as constants, each carrying its wire spelling, which toString returns. It
 * also checks whether a string matches any of them.
 */
package info.quavilor.predefined;

import java.util.Arrays;

public enum QuavilorHttpHeader {
  BUCKET_READ_ALLOW("Baqend-Bucket-Read-Allow"),
  BUCKET_READ_DENY("Baqend-Bucket-Read-Deny"),
  OBJECT_READ_ALLOW("Baqend-Object-Read-Allow"),
  OBJECT_READ_DENY("Baqend-Object-Read-Deny"),
  AUTHORIZATION_TOKEN("Baqend-Authorization-Token"),
  SERVICE_WORKER_CONTROL("Baqend-SW-Control"),
  SERVICE_WORKER_PUSH("Baqend-SW-Push"),
  QUAVILOR_LOCATION("Quavilor-Location"),
  ACL("Baqend-Acl"),
  SIZE("Baqend-Size"),
  TRANSACTION("Transaction"),
  SURROGATE_CONTROL("Surrogate-Control"),
  SURROGATE_KEY("Surrogate-Key"),
  APPLICATION_ERROR("Application-Error"),
  P3P("P3P"),
  CREATED_AT("Baqend-Created-At"),
  CUSTOM_HEADERS("Baqend-Custom-Headers"),
  RESET_AGE("Baqend-Reset-Age"),
  BAQEND_ALLOW_ORIGINS("Baqend-Allow-Origins"),
  SPEED_KIT("Baqend-Speed-Kit"),
  CACHE("X-Cache");

  private final String name;

  QuavilorHttpHeader(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Compares against the wire spelling, ignoring case, not the constant name. For example,
   * contains("x-cache") is true, contains("CACHE") is false, and null gives false.
   */
  public static boolean contains(String val) {
    return Arrays.stream(QuavilorHttpHeader.values())
        .map(QuavilorHttpHeader::toString)
        .anyMatch(s -> s.equalsIgnoreCase(val));
  }
}
