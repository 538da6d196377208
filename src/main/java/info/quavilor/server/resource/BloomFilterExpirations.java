/*
 * An admin-only endpoint that returns the expiration map of the current cache Bloom filter, or an
 * empty map when no filter is present.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.Collections;

public class BloomFilterExpirations extends AclResource {

    private final CachingService cacheFilter;

    @Inject
    public BloomFilterExpirations(TokenService tokenService, CachingService cacheFilter) {
        super(tokenService);
        this.cacheFilter = cacheFilter;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {
        if (!getUserInfo(request, response).isAdmin()) {
            throw new PermissionDenied();
        }

        // Checking for null first turns a missing filter into an empty JSON object instead of a
        // failure.
        if (cacheFilter.getBloomFilter() == null) {
            response.sendEntity(Collections.emptyMap());
            return;
        }
        response.sendEntity(cacheFilter.getBloomFilter().getExpirationMap());
    }
}
