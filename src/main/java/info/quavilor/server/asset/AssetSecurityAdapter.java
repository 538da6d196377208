package info.quavilor.server.asset;

import info.quavilor.rest.error.Forbidden;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jetty.client.api.Request;

/**
 * Keeps asset requests away from this machine and private networks: a request whose host
 * resolves to a loopback, link-local, site-local, unique-local, wildcard or multicast address is
 * aborted. Debug mode allows them, e.g. for a local test origin.
 */
public class AssetSecurityAdapter implements Request.QueuedListener {

    private final boolean isDebug;

    public AssetSecurityAdapter(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public void onQueued(Request request) {
        if (isDebug) {
            return;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(request.getHost())) {
                if (isInternal(address)) {
                    request.abort(new Forbidden("Assets from internal addresses are not allowed: " + request.getHost()));
                    return;
                }
            }
        } catch (UnknownHostException ignored) {
            // The request itself fails with the same cause.
        }
    }

    private static boolean isInternal(InetAddress address) {
        byte[] bytes = address.getAddress();
        boolean uniqueLocal = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress() || uniqueLocal;
    }
}
