package info.quavilor.pluggable.types;

/**
 * Describes the server a binding connects to
 */
public interface IServerInfo {
}
