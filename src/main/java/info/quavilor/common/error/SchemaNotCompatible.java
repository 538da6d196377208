/*
 * Builds schema-incompatibility errors whose message is prefixed with the bucket the problem
 * concerns, and optionally also with the field.
 */
package info.quavilor.common.error;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

/**
 * A schema change that the current schema does not allow.
 */
public class SchemaNotCompatible extends RestException {

    public SchemaNotCompatible(Bucket bucket, String message) {
        super(QuavilorStatusCodes.SCHEMA_NOT_COMPATIBLE, "Class " + bucket + ": " + message);
    }

    /**
     * The field comes first, so the message reads "Field <field> of class <bucket>: <message>".
     */
    public SchemaNotCompatible(Bucket bucket, String field, String message) {
        super(QuavilorStatusCodes.SCHEMA_NOT_COMPATIBLE, "Field " + field + " of class " + bucket + ": " + message);
    }
}
