/*
 * Enumerates three backend kinds as constants with lowercase names.
 */
package info.quavilor.predefined;

public enum BackendType {
  mongo, mongolog, nsql
}
