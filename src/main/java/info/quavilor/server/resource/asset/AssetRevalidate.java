/*
 * Manages asset revalidation jobs. POST starts an asynchronous job from an AssetFilter body and
 * returns its statusId with 202, DELETE cancels or removes a job by id, and GET reports one job or
 * all jobs. Each handler first requires query permission on the asset bucket's ACL via
 * checkRevalidationPermission, which creates and saves a default ACL when the bucket has none.
 * POST additionally applies the service's rate limit before that permission check.
 */
package info.quavilor.server.resource.asset;

import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.AssetFilter;
import info.quavilor.common.typesystem.AssetRevalidationStatus;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.file.FileResource;
import info.quavilor.server.services.AssetRevalidationService;
import info.quavilor.server.services.AssetService;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.FileService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, cancels and reports the status of asset revalidation jobs.
 */
public class AssetRevalidate extends FileResource {

	private final BucketAclService aclService;
	private final AssetRevalidationService assetRevalidationService;

	private static final Logger LOG = LoggerFactory.getLogger(AssetRevalidate.class);

	@Inject
	public AssetRevalidate(final TokenService tokenService, final FileCRUD fileCRUD, final FileService fileService,
						   final CachingService cachingService, final ConverterService converterService,
						   final BucketAclService aclService, final AssetRevalidationService assetRevalidationService) {
		super(tokenService, converterService, fileService, fileCRUD, cachingService);
		this.aclService = aclService;
		this.assetRevalidationService = assetRevalidationService;
	}

	@Override
	/**
	 * Requests a revalidation job and returns the statusId of the revalidation job
	 */
	public void doPost(final Request request, final Response response) throws RestException {
		// The rate limit is checked before the user is resolved, so a limited caller is rejected
		// without any permission lookup.
		assetRevalidationService.checkRateLimit(request);
		checkRevalidationPermission(getUserInfo(request, response));

		AssetFilter assetFilter = request.readEntity();
		String revalidationID = assetRevalidationService.revalidateAsync(assetFilter);

		JsonObject result = new JsonObject();
		result.addProperty("statusId", revalidationID);

		response.setStatus(202);
		response.sendEntity(result);
	}

	@Override
	/**
	 * Cancels a running revalidation job or deletes a stopped job.
	 * @return 204 (no content) - if the job was stopped or cancelled
	 */
	public void doDelete(final Request request, final Response response) throws RestException {
		checkRevalidationPermission(getUserInfo(request, response));

		// The id is passed on unchecked, so a missing id is left to the service to handle.
		String id = request.getArgument("id");
		assetRevalidationService.cancelRevalidationJob(id);
		response.setStatus(204);
	}

	@Override
	/**
	 * Returns the status of all jobs, optionally filtered by the <c>state</c> argument. If the <c>id</c>
	 * argument is provided, the status of this specific job will be returned.
	 * @return 202 (Accepted) - if the job is not finished
	 * @return 404 (not found) - if no specified job was found
	 */
	public void doGet(final Request request, final Response response) throws RestException, IOException {
		checkRevalidationPermission(getUserInfo(request, response));

		String id = request.getArgument("id");

		// Without an id, the handler lists every job instead of returning a single status.
		if(Strings.isNullOrEmpty(id)) {
			Map<String, AssetRevalidationStatus> status = assetRevalidationService.getRevalidationStatus();
			String stateStr = request.getArgument("state");
			if(!Strings.isNullOrEmpty(stateStr)) {
				// The state is matched case-insensitively by uppercasing it, so "running" selects
				// RUNNING. A name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				AssetRevalidationStatus.State state = AssetRevalidationStatus.State.valueOf(stateStr.toUpperCase());
				// Keys come from an existing map and are unique, so toMap cannot hit a duplicate
				// key.
				status = status.entrySet().stream()
						.filter(e -> e.getValue().getState() == state)
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			}
			response.sendEntity(status);
			return;
		}


		AssetRevalidationStatus status = assetRevalidationService.getRevalidationStatus(id);
		if(status == null) {
			// An unknown id gives 404 with no body.
			response.setStatus(404);

		} else if(AssetRevalidationStatus.State.RUNNING.equals(status.getState())) {
			response.setStatus(202);
			response.sendEntity(status);

		} else if(AssetRevalidationStatus.State.ERROR.equals(status.getState())) {
			// A failed job rethrows its stored RestException, so the client receives that error
			// instead of the status object.
			throw status.getRestException();

		} else {
			// Any state other than RUNNING or ERROR is sent with the default status.
			response.sendEntity(status);
		}

	}

	public void checkRevalidationPermission(final UserInfo user) throws ServiceUnavailable, PermissionDenied {
		BaseBucketAcl assetAcl;

		try {
			// A missing ACL is not treated as a denial. The fallback below builds a default ACL,
			// saves it for later calls, and checks the user against it.
			assetAcl = aclService.getBucketAcl(AssetService.ASSET_FILE_BUCKET);
		} catch(BucketNotFound notFound) {
			assetAcl = BucketAcl.createBaqendAssets(false);
			aclService.setBucketAcl(AssetService.ASSET_FILE_BUCKET, assetAcl);
		}

		// Query permission on the asset bucket is what grants the right to revalidate, cancel jobs
		// or read job status.
		if(!assetAcl.hasQueryPermission(user)) {
			throw new PermissionDenied("User is not allowed to revalidate.");
		}
	}

}
