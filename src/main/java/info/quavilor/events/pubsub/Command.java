/*
 * The two command kinds that ProcessorCommand wraps.
 */
package info.quavilor.events.pubsub;

public enum Command {
  disconnect, dropAllQueries
}
