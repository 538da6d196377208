/*
 * Lets an admin start a cleanup of stored assets by POSTing a query, which is handed to the
 * revalidation service. The request is answered with 202 once the service call returns, and
 * non-admins are rejected before the body is read.
 */
package info.quavilor.server.resource.asset;

import com.google.common.base.Strings;

import info.quavilor.common.error.PermissionDenied;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.AclResource;
import info.quavilor.server.services.AssetRevalidationService;
import info.quavilor.server.services.TokenService;

public class AssetCleanUp extends AclResource {

	private final AssetRevalidationService assetRevalidationService;

	@Inject
	public AssetCleanUp(TokenService tokenService, AssetRevalidationService assetRevalidationService) {
		super(tokenService);
		this.assetRevalidationService = assetRevalidationService;
	}

	@Override
	public void doPost(Request request, Response response) throws RestException {
		if(!getUserInfo(request,response).isAdmin()) {
			// only an admin may clean up assets
			throw new PermissionDenied("Not allowed");
		}

		String query = request.readEntity();
		query = Strings.isNullOrEmpty(query) ? "{}" : query; // an empty query matches all assets
		assetRevalidationService.cleanAssets(query);
		// The status is set only after cleanAssets returns, so an exception from the service call
		// replaces the 202.
		response.setStatus(202);
	}

}
