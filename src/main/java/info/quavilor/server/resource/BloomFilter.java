/*
 * Serves the cache Bloom filter together with the running revalidation jobs. It supports
 * conditional GETs through an ETag derived from the filter bits, the enabled flag and the jobs. It
 * also lets admins or nodes clear the filter. When the caching service has no current filter, the
 * full filter is served without caching headers or a caching id. Feature state and the caching id
 * are reported in one semicolon-joined SPEED_KIT header, for example "disabled=true;cachingId=x".
 */
package info.quavilor.server.resource;

import com.google.common.primitives.Ints;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.AssetFilter;
import info.quavilor.common.typesystem.RevalidationBloomFilterWrapper;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.AssetInstantService;
import info.quavilor.server.services.AssetService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BloomFilter extends AclResource {

    private final CachingService cachingService;
    private final AssetService assetService;
    private final AssetInstantService assetInstantService;

    @Inject
    public BloomFilter(CachingService cachingService, TokenService tokenService, AssetService assetService, AssetInstantService assetInstantService) {
        super(tokenService);
        this.cachingService = cachingService;
        this.assetService = assetService;
        this.assetInstantService = assetInstantService;
    }

    public void doGet(Request request, Response response) throws RestException, IOException {
        quavilor.bloomfilter.BloomFilter bloomFilter = cachingService.getBloomFilter();
        cachingService.getBloomFilter();
        // A single flag byte, 1 when disabled and 0 otherwise, so that toggling the feature
        // changes the ETag input.
        byte[] disabled = new byte[1];
        StringJoiner speedKitHeaderValue = new StringJoiner(";");
        if (!assetService.isSpeedKitEnabled()) {
            speedKitHeaderValue.add("disabled=true");
            disabled[0] = 1;
        }
        if (bloomFilter == null) {
            bloomFilter = cachingService.getFullBloomfilter();
        } else {
            cachingService.cacheBloomFilter(request, response, true);
            String cachingId = cachingService.getCachingId();
            if (cachingId != null) {
                speedKitHeaderValue.add("cachingId=" + cachingId);
            }
        }

        // The header is only sent when at least one part was added.
        if (speedKitHeaderValue.length() > 0) {
            response.setHeader(QuavilorHttpHeader.SPEED_KIT.toString(), speedKitHeaderValue.toString());
        }

        List<Map.Entry<Long, AssetFilter>> revalidationJobs = assetInstantService.getRunningInstantJobs();
        // Only the list's hash code feeds the ETag, so a different job list changes the ETag
        // unless the hashes collide.
        byte[] revalidationJobsBytes = Ints.toByteArray(revalidationJobs.hashCode());

        // The ETag is computed by setETag from the filter bits, the flag byte and the job hash,
        // and must be set before the If-None-Match comparison below.
        String etag = cachingService.setETag(response, bloomFilter.getBitSet().toByteArray(), disabled, revalidationJobsBytes);
        // A matching If-None-Match returns 304 without a body.
        if (isUnmodified(request, etag)) {
            response.setStatus(304);
        } else {
            response.sendEntity(new RevalidationBloomFilterWrapper(revalidationJobs, bloomFilter));
        }

    }

    public void doDelete(Request request, Response response) throws RestException {

        UserInfo userInfo = getUserInfo(request, response);
        // Only admin or node identities may clear the filter; credential errors from getUserInfo
        // propagate first.
        if (!userInfo.isAdmin() && !userInfo.isNode()) {
            throw new PermissionDenied();
        }

        // The optional flush argument defaults to false.
        cachingService.clearBloomFilter(request.getArgument("flush", false));

        response.setStatus(204);
    }

}
