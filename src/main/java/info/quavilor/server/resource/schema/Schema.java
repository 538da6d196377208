/*
 * Serves the whole data schema as class specifications. GET returns the current schema with
 * caching headers, POST applies one schema update, and PUT replaces the listed classes by deleting
 * them and then adding them again. The write methods resolve the caller's UserInfo first and pass
 * it to SchemaService with each update. Every response passes its specifications through
 * ClassSpecification.filtered.
 */
package info.quavilor.server.resource.schema;

import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.SchemaResource;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.SchemaService;
import info.quavilor.server.services.TokenService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class Schema extends SchemaResource {
    @Inject
    public Schema(SchemaService schemaService, info.quavilor.pluggable.types.data.Schema schema, TokenService tokenService, CachingService cachingService) {
        super(schemaService, schema, tokenService, cachingService);
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        // Registers the response as depending on the schema, then marks it for CDN caching without
        // expiry under a key built from the request URL.
        cachingService.dependsOnSchema(response);
        cachingService.cacheInCDNForever(cachingService.createUrlKey(request), response);
        response.sendEntity(ClassSpecification.filtered(getSchema().getSpecification()));
    }

    @Override
    public void doPost(Request request, Response response) throws RestException {
        UserInfo userInfo = getUserInfo(request, response);
        SchemaUpdate update = request.readEntity();
        response.sendEntity(ClassSpecification.filtered(getSchemaService().updateSchema(update, userInfo)));
    }

    @Override
    public void doPut(Request request, Response response) throws RestException {
        UserInfo userInfo = getUserInfo(request, response);

        List<ClassSpecification> specs = request.readEntity();
        // Each incoming spec is merged with its validation code before any update is built, so the
        // add step carries the merged specs.
        specs = specs.stream().map(this::mergeValidationCode).collect(Collectors.toList());

        // One DeleteClass per spec bucket and one AddClass per spec: for specs on buckets A and B
        // this gives deletes [A, B] and adds [A, B].
        List<SchemaUpdate> deletes = specs.stream().map(ClassSpecification::getBucket).map(SchemaUpdate.DeleteClass::new).collect(Collectors.toList());
        List<SchemaUpdate> adds = specs.stream().map(SchemaUpdate.AddClass::new).collect(Collectors.toList());
        // All deletes run as one bulk update before the adds, so each class is rebuilt from its
        // new spec; the response shows only the result of the add step.
        getSchemaService().updateSchema(new SchemaUpdate.BulkUpdate(deletes), userInfo);
        response.sendEntity(ClassSpecification.filtered(getSchemaService().updateSchema(new SchemaUpdate.BulkUpdate(adds), userInfo)));
    }
}
