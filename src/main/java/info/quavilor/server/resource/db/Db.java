/*
 * Sends as the GET body the bucket name of every schema that Schema.getAll returns, in that order,
 * with no user or admin check of its own.
 */
package info.quavilor.server.resource.db;

import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.BaseResource;

import java.io.IOException;
import java.util.stream.Collectors;

public class Db extends BaseResource {
    private final Schema schema;

    @Inject
    public Db(Schema schema) {
        this.schema = schema;
    }

    @Override
    public void doGet(Request request, Response response) throws RestException, IOException {
        response.sendEntity(schema.getAll().stream().map(DBSchema::getBucket).collect(Collectors.toList()));
    }
}
