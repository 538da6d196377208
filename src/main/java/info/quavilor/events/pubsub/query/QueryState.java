/*
 * Two-valued query state: active or inactive.
 */
package info.quavilor.events.pubsub.query;

public enum QueryState {
  active,
  inactive
}
