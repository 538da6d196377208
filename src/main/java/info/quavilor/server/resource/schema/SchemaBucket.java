/*
 * Serves the schema of one class, chosen by the bucket argument. GET returns its specification
 * with caching headers, POST applies an update aimed at that bucket, PUT replaces the class by
 * deleting it and adding it again, and DELETE removes it. The write methods that read a body check
 * that it targets the URL's bucket. The write methods resolve the caller's UserInfo and send every
 * change through SchemaService.
 */
package info.quavilor.server.resource.schema;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.SchemaResource;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.SchemaService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.List;

import org.eclipse.jetty.http.HttpStatus;

public class SchemaBucket extends SchemaResource {

    @Inject
    public SchemaBucket(SchemaService schemaService, info.quavilor.pluggable.types.data.Schema schema, TokenService tokenService, CachingService cachingService) {
        super(schemaService, schema, tokenService, cachingService);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
	    Bucket bucket = request.getArgument("bucket");
        // The cache dependency uses the bucket's getAsDB form, while the class is looked up with
        // the argument as given.
        cachingService.dependsOnBucket(response, bucket.getAsDB());
        cachingService.cacheInCDNForever(cachingService.createUrlKey(request), response);
        response.sendEntity(getSchema().getClass(bucket).toSpecification().filtered());
    }

    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        SchemaUpdate update = request.readEntity();
        // The URL bucket is converted with getAsDB before the comparison, so the update's own
        // bucket must equal that form; a mismatch is rejected before the user is resolved.
        Bucket bucket = ((Bucket) request.getArgument("bucket")).getAsDB();
        if(!bucket.equals(update.getBucket()))
            throw new BadRequest("The schema url is not valid for the update.");
        UserInfo userInfo = getUserInfo(request, response);
        List<ClassSpecification> specs = getSchemaService().updateSchema(update, userInfo);
        // updateSchema returns a list of specifications; only the one for this bucket is sent, and
        // if none matches, the body is null.
        response.sendEntity(specs.stream().filter(s -> s.getBucket().equals(bucket)).map(ClassSpecification::filtered).findAny().orElse(null));
    }

    @Override
    public void doPut(Request request, Response response) throws RestException, IOException {
        ClassSpecification spec = request.readEntity();
        Bucket bucket =((Bucket)request.getArgument("bucket")).getAsDB();
        if(!bucket.equals(spec.getBucket()))
            throw new BadRequest("The schema url is not valid for the update.");
        // Validation code is merged only after the bucket check passes, into the spec that will be
        // added again.
        spec = mergeValidationCode(spec);
        UserInfo userInfo = getUserInfo(request, response);
        // Deleting and then adding under the same user rebuilds the class from the new spec.
        getSchemaService().updateSchema(new SchemaUpdate.DeleteClass(spec.getBucket()), userInfo);
        List<ClassSpecification> specs = getSchemaService().updateSchema(new SchemaUpdate.AddClass(spec), userInfo);
        // Unlike POST, this uses get(), which throws NoSuchElementException if the add result
        // holds no spec for this bucket.
        response.sendEntity(specs.stream().filter(s -> s.getBucket().equals(bucket)).map(ClassSpecification::filtered).findAny().get());
    }

    @Override
    public void doDelete(Request request, Response response) throws RestException, IOException {
        Bucket bucket = request.getArgument("bucket");
        // DELETE reads no body; the bucket comes only from the URL, converted with getAsDB.
        SchemaUpdate update = new SchemaUpdate.DeleteClass(bucket.getAsDB());
        UserInfo userInfo = getUserInfo(request, response);
        getSchemaService().updateSchema(update, userInfo);
        // Success is answered with status 204.
        response.setStatus(HttpStatus.NO_CONTENT_204);
    }
}
