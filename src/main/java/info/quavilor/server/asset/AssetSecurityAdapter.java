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
        resolve(request.getHost(), request.getPort(), new Promise<>() {
            @Override
            public void failed(Throwable failure) {
                // An unknown host is left to the request itself, which fails with the same cause.
                if (failure instanceof Forbidden) {
                    request.abort(failure);
                }
            }
        });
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
