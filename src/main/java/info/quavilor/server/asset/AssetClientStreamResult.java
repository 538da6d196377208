package info.quavilor.server.asset;

/**
 * Completion of passing an origin response on to a client; failures complete the future
 * exceptionally instead.
 */
public class AssetClientStreamResult {
}
