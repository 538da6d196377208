/*
 * Keeps the current map from bucket to per-class schema and rebuilds it as a whole on every
 * change. Each change gathers class specifications and feeds them to a fresh SchemaBuilder made
 * from the injected factory, verifier provider and backend type provider. The resulting map goes
 * into the volatile field only after createSchema returns. Lookups go through getSchemas, which
 * fails until a map has been set by the second constructor or by a replace or delete call.
 */
package info.quavilor.predefined;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SchemaBuilder;
import info.quavilor.pluggable.BackendTypeProvider;
import info.quavilor.pluggable.SchemaVerifierProvider;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.pluggable.types.data.SchemaFactory;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.util.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultSchema implements Schema {

  /**
   * Replaced as a whole rather than edited in place, so a reader sees either the old map or the
   * new one.
   */
  private volatile Map<Bucket, DBSchema> schemas;
  private final transient SchemaFactory<?, ?> schemaFactory;
  private final transient SchemaVerifierProvider schemaVerifierProvider;
  private final transient BackendTypeProvider backendTypeProvider;

  /**
   * Leaves the map null, so replaceSchema must run before any lookup or getSchemas throws
   * IllegalStateException.
   */
  @Inject
  public DefaultSchema(SchemaFactory<?, ?> schemaFactory, SchemaVerifierProvider schemaVerifierProvider, BackendTypeProvider backendTypeProvider) {
    this.schemaFactory = schemaFactory;
    this.schemaVerifierProvider = schemaVerifierProvider;
    this.backendTypeProvider = backendTypeProvider;
  }

  /**
   * Copies the given map, so later changes to the caller's map do not reach this schema.
   */
  public DefaultSchema(SchemaFactory<?, ?> schemaFactory, Map<Bucket, ? extends DBSchema> initialSchema, SchemaVerifierProvider schemaVerifierProvider, BackendTypeProvider backendTypeProvider) {
    this.schemaFactory = schemaFactory;
    this.schemas = new HashMap<>(initialSchema);
    this.schemaVerifierProvider = schemaVerifierProvider;
    this.backendTypeProvider = backendTypeProvider;
  }

  public SchemaFactory<?, ?> getSchemaFactory() {
    return schemaFactory;
  }

  protected Map<Bucket, DBSchema> getSchemas() {
    if (schemas == null) {
      throw new IllegalStateException("The schema is not initialized.");
    }
    return schemas;
  }

  /**
   * Discards everything held before, so only the given specifications make up the new schema. If
   * building throws SchemaNotCompatible, the old map stays in place because the assignment comes
   * last.
   */
  public void replaceSchema(List<ClassSpecification> schemas) throws SchemaNotCompatible {
    this.schemas = builder().addAll(schemas)
        .createSchema();
  }

  public void replaceClass(ClassSpecification spec) throws SchemaNotCompatible {
    replaceClass(Collections.singletonList(spec));
  }

  public void replaceClass(List<ClassSpecification> specs) throws SchemaNotCompatible {
    List<ClassSpecification> currentSpecs = getSpecification();
    Set<Bucket> replaceSet = specs.stream().map(ClassSpecification::getBucket).collect(Collectors.toSet());
    // Drops every current spec whose bucket is being replaced, then appends the new ones. For
    // example, current A, B, C and specs [B'] give A, C, B'. The list from getSpecification is
    // modified here, so it must be mutable.
    currentSpecs.removeIf(spec -> replaceSet.contains(spec.getBucket()));
    currentSpecs.addAll(specs);
    schemas = builder().addAll(currentSpecs)
        .createSchema();
  }

  public void deleteClass(Bucket bucket) throws SchemaNotCompatible {
    SchemaBuilder<?, ?> builder = builder().addAll(getSpecification());
    // Native buckets are dropped through a separate builder call. The remaining specs are rebuilt
    // and swapped in exactly as replaceClass does.
    if(bucket.isNative())
      builder.dropNativeClass(null, bucket);
    else
      builder.dropClass(null, bucket);
    schemas = builder.createSchema();
  }

  /**
   * Casts the wildcard factory to whatever class and field types the caller infers. The cast is
   * unchecked, so it is not verified at runtime.
   */
  public <C extends DBClass & SchemaFactory.DbClassInit<F>, F extends DBClassField> SchemaBuilder<C, F> builder() {
    final SchemaFactory<C, F> schemaFactory = (SchemaFactory<C, F>) getSchemaFactory();
    return new SchemaBuilder<>(schemaFactory, schemaVerifierProvider, backendTypeProvider);
  }

  @Override
  public boolean contains(Bucket bucket) {
    // A bucket mapped to null counts as absent, matching get.
    return getSchemas().get(bucket) != null;
  }

  @Override
  public DBSchema get(Bucket bucket) throws BucketNotFound {
    DBSchema schema = getSchemas().get(bucket);
    if (schema == null) {
      throw new BucketNotFound(bucket);
    }
    return schema;
  }

  @Override
  public List<? extends DBSchema> getAll() {
    // Returns a fresh list, so callers can change it without touching the stored map.
    return new ArrayList<>(getSchemas().values());
  }
}
