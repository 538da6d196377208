package info.quavilor.server.asset;

import info.quavilor.rest.error.Forbidden;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.Promise;
import org.eclipse.jetty.util.SocketAddressResolver;

/**
 * Keeps asset requests away from this machine and private networks: a request whose host
 * resolves to a loopback, link-local, site-local, unique-local, wildcard or multicast address is
 * aborted. As the client's address resolver it refuses the same addresses when the connection is
 * opened, so a host whose lookup changes after the request was queued is refused too. Debug mode
 * allows them, e.g. for a local test origin.
 */
public class AssetSecurityAdapter implements Request.QueuedListener, SocketAddressResolver {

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

    @Override
    public void resolve(String host, int port, Promise<List<InetSocketAddress>> promise) {
        try {
            List<InetSocketAddress> addresses = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (!isDebug && isInternal(address)) {
                    promise.failed(new Forbidden("Assets from internal addresses are not allowed: " + host));
                    return;
                }
                addresses.add(new InetSocketAddress(address, port));
            }
            promise.succeeded(addresses);
        } catch (UnknownHostException e) {
            promise.failed(e);
        }
    }

    private static boolean isInternal(InetAddress address) {
        byte[] bytes = address.getAddress();
        boolean uniqueLocal = bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress() || uniqueLocal;
    }
}
