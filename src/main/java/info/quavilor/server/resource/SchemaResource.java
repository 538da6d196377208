/*
 * Base for schema endpoints holding the schema service, the schema and a caching service.
 * mergeValidationCode fills a submitted class specification with the validation script already
 * stored for its bucket when the specification carries none.
 */
package info.quavilor.server.resource;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.SchemaService;
import info.quavilor.server.services.TokenService;

public class SchemaResource extends AclResource {

  private final SchemaService schemaService;
  private final Schema schema;
  protected final CachingService cachingService;

  protected SchemaResource(SchemaService schemaService, Schema schema, TokenService tokenService,
      CachingService cachingService) {
    super(tokenService);
    this.schemaService = schemaService;
    this.schema = schema;
    this.cachingService = cachingService;
  }

  protected SchemaService getSchemaService() {
    return schemaService;
  }

  protected Schema getSchema() {
    return schema;
  }

  /**
   * Returns null when the bucket is unknown or has no stored validation code.
   */
  private String getValidationCode(Bucket bucket) {
    String script = null;
    try {
      script = getSchema().get(bucket).asClass().getValidationCode();
    } catch (BucketNotFound ignored) {
    }
    return script;
  }

  protected ClassSpecification mergeValidationCode(ClassSpecification schema) {
    // Embedded classes and specifications that bring their own code are returned as they are.
    if (!schema.isEmbedded() && !schema.hasValidationCode()) {
      String script;
      if ((script = getValidationCode(schema.getBucket())) != null) {
        // A copy is built with the stored script and the same fields, ACL and metadata.
        return new ClassSpecification(schema.getSuperBucket(), schema.getBucket(), schema.getAcl(),
            false, script, schema.getMetadata(), schema.getFields().toArray(
                new ClassFieldSpecification[schema.getFields().size()]));
      }
    }
    return schema;
  }
}
