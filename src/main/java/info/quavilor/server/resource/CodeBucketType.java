package info.quavilor.server.resource;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.Conflict;
import info.quavilor.rest.error.NotFound;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.NodeService;
import info.quavilor.server.services.SchemaService;
import info.quavilor.server.services.StateService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;

/**
 * The resource to read, store and delete the scripts of a bucket
 */
public class CodeBucketType extends SchemaResource {

	/**
	 * The node service for this resource
	 */
	private final NodeService nodeService;
	/**
	 * The state service for this resource
	 */
    private final StateService stateService;

	/**
	 * Creates a new resource
	 *
	 * @param schemaService The schemaservice to use
	 * @param schema The schema for this request
	 * @param tokenService The token service to use
	 * @param stateService The state store to store the code
	 * @param nodeService The node service to create code by sending requests
	 * @param cachingService The caching service
	 */
	@Inject
	public CodeBucketType(SchemaService schemaService, Schema schema, TokenService tokenService, StateService stateService, NodeService nodeService, CachingService cachingService) {
		super(schemaService, schema, tokenService, cachingService);
		this.nodeService = nodeService;
        this.stateService = stateService;
	}

	/**
	 * @return The state service for this resource
	 */
	public StateService getStateService() {
		return stateService;
	}

	/**
	 * @return The node service for this resource
	 */
	public NodeService getNodeService() {
		return nodeService;
	}

	/**
	 * Handle a GET call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public void doGet(Request request, Response response) throws RestException, IOException {
		Bucket bucket = request.getArgument("bucket");

		// Check type of the last argument
		CodeType codeType;
		try {
			// An unknown type name becomes a 400 before the permission check, so non-admins also
			// see it.
			codeType = CodeType.of(request.getArgument("type"));
		} catch (IllegalArgumentException e) {
			throw new BadRequest("Script type is not valid.");
		}

		// Only Admins
		if (!getUserInfo(request, response).isAdmin()) {
			throw new PermissionDenied();
		}

		String script = null;
		// Validation code is stored on the schema class; every other type is stored in the state
		// service. A missing bucket for VALIDATE ends in the NotFound below rather than
		// BucketNotFound.
		if (codeType.equals(CodeType.VALIDATE)) {
			try {
				DBClass dbClass = getSchema().getClass(bucket);
				script = dbClass.getValidationCode();
			} catch (BucketNotFound ignored) {
			}
		} else {
			script = getStateService().getCode(codeType.getCodeKey(bucket));
		}

		if (script == null) {
			throw new NotFound("No " + codeType.getType() + " script is set for " + bucket + ".");
		}

		response.sendEntity(script);
	}

	/**
	 * Handle a PUT call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public void doPut(Request request, Response response) throws RestException, IOException {
		Bucket bucket = request.getArgument("bucket");

		// Check type of the last argument
		CodeType codeType;
		try {
			codeType = CodeType.of(request.getArgument("type"));
		} catch (IllegalArgumentException e) {
			throw new BadRequest("Script type is not valid.");
		}

		String script = request.readEntity();

		// A blank body is rejected here; removal happens only through DELETE, which passes a null
		// script.
		if (script == null || script.trim().isEmpty()) {
			throw new BadRequest("No Script is defined.");
		}

		// Checked here before proofCode runs. updateCode repeats the check for the DELETE path.
		if (!codeType.equals(CodeType.MODULE)) {
			// Embedded types should not have a script
			DBClass dbClass = getSchema().getClass(bucket);
			if (dbClass.isEmbedded()) {
				throw new BadRequest("Script for embedded types is not allowed.");
			}
		}

		// Runs before anything is stored.
		getNodeService().proofCode(script);

		boolean succeed = updateCode(bucket, codeType, script, getUserInfo(request, response));

		// 200 when the update took effect at once, 202 when it was only scheduled.
		response.setStatus(succeed ? 200 : 202);
		response.sendEntity(script);
	}

	/**
	 * Handle a DELETE call
	 *
	 * @param request The current request
	 * @param response The current response
	 * @throws RestException On invalid requests
	 * @throws IOException If the request could not be handled
	 */
	public void doDelete(Request request, Response response) throws RestException, IOException {
		Bucket bucket = request.getArgument("bucket");

		// Check type of the last argument
		CodeType codeType;
		try {
			codeType = CodeType.of(request.getArgument("type"));
		} catch (IllegalArgumentException e) {
			throw new BadRequest("Script type is not valid.");
		}

		// A null script removes the code. 204 on immediate removal, 202 when scheduled.
		boolean succeed = updateCode(bucket, codeType, null, getUserInfo(request, response));
		response.setStatus(succeed ? 204 : 202);
	}

	/**
	 * Updates the scripts for a given bucket or validation script
	 *
	 * @param bucket The bucket the code is stored
	 * @param codeType The script type
	 * @param script Code to be transferred
	 * @param userInfo The current user info
	 * @return {@code true}, if the script was updated otherwise is was scheduled
	 *
	 * @throws SchemaNotCompatible Thrown if the schema is not compatible with the current schema
	 * @throws BucketNotFound Thrown if the bucket does not exits
	 * @throws BadRequest Thrown if the script is invalid or can not be stored
	 * @throws PermissionDenied Thrown on invalid permissions
	 * @throws ServiceUnavailable Thrown if the state service is not avaialable
	 * @throws Conflict Thrown on optimistic lock failed
	 */
	private boolean updateCode(Bucket bucket, CodeType codeType, String script, UserInfo userInfo) throws SchemaNotCompatible, BucketNotFound, BadRequest, PermissionDenied, ServiceUnavailable, Conflict {
		// Store the code
		if (codeType.equals(CodeType.MODULE)) {
			// Module code requires an admin. Every other type requires schema-add permission on
			// the class instead.
			if (!userInfo.isAdmin()) {
				throw new PermissionDenied();
			}
			return getStateService().updateCode(codeType.getCodeKey(bucket), script);
		}

		DBClass dbClass = getSchema().getClass(bucket);

		if (!dbClass.getAcl().hasSchemaAddPermission(userInfo)) {
			throw new PermissionDenied();
		}

		// Embedded types should not have a script
		if (dbClass.isEmbedded()) {
			throw new BadRequest("Script for embedded types is not allowed.");
		}

		if (codeType.equals(CodeType.VALIDATE)) {
			// Validation code changes go through a schema update, which this method always reports
			// as immediate.
			getSchemaService().updateSchema(new SchemaUpdate.UpdateValidationCode(dbClass.getBucket(), script), userInfo);
			return true;
		} else {
			// The key is built from the schema class's bucket, not from the bucket taken from the
			// request.
			return getStateService().updateCode(codeType.getCodeKey(dbClass.getBucket()), script);
		}
	}
}
