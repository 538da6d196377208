/*
 * Describes one named, typed field of a class: its type schema, generic parameter schemas,
 * metadata, flags and declared order. Its slot within the class is assigned once, later, through
 * init; until then the position reads -1.
 */
package info.quavilor.predefined;

import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBSchema;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class QuavilorClassField implements DBClassField {

  public static enum QuavilorClassFieldFlag implements DBClassFieldFlag {
    READONLY,
    METADATA,
    NOTNULL
  }

  private final String name;

  private final DBSchema typeSchema;

  private final DBSchema[] genericParameterSchemas;

  private final Map<String, String> metadata;

  private final boolean isPredefined;

  private final int order;

  private final Set<DBClassFieldFlag> flags;

  /**
   * -1 marks a field not yet placed in a class.
   */
  private int position = -1;

  /**
   * The two short constructors mark the field predefined and leave metadata null.
   */
  public QuavilorClassField(String name, int order, DBSchema typeSchema, DBSchema... typeParameters) {
    this(name, null, true, order, typeSchema, typeParameters, null);
  }

  public QuavilorClassField(String name, int order, DBSchema typeSchema, Set<DBClassFieldFlag> flags, DBSchema... typeParameters) {
    this(name, null, true, order, typeSchema, typeParameters, flags);
  }

  public QuavilorClassField(String name, Map<String, String> metadata, boolean isPredefined, int order, DBSchema typeSchema, DBSchema[] genericParameterSchemas) {
    this(name, metadata, isPredefined, order, typeSchema, genericParameterSchemas, null);
  }

  public QuavilorClassField(String name, Map<String, String> metadata, boolean isPredefined, int order, DBSchema typeSchema, DBSchema[] genericParameterSchemas, Set<DBClassFieldFlag> flags) {
    // Name, type and parameter array must be non-null, else construction throws
    // NullPointerException; metadata may be null.
    this.name = Objects.requireNonNull(name);
    this.typeSchema = Objects.requireNonNull(typeSchema);
    this.genericParameterSchemas = Objects.requireNonNull(genericParameterSchemas);
    this.metadata = metadata;
    this.isPredefined = isPredefined;
    // A null flag set becomes an empty one, so getFlags never returns null.
    this.flags = Objects.isNull(flags) ? Collections.emptySet() : flags;
    this.order = order;
  }

  /**
   * Assigning twice throws. QuavilorClass.init gives each field the next index after its parent's
   * fields.
   */
  public void init(int position) {
    if (this.position != -1) {
      throw new IllegalStateException("This field is already initialized.");
    }
    this.position = position;
  }

  @Override
  public int getOrder() {
    return order;

  }

  @Override
  public DBSchema getType() {
    return typeSchema;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public DBSchema[] getTypeParameters() {
    return genericParameterSchemas;
  }

  @Override
  public Map<String, String> getMetadata() {
    return metadata;
  }

  @Override
  public boolean isPredefined() {
    return isPredefined;
  }

  public int getPosition() {
    return position;
  }

  @Override
  public Set<DBClassFieldFlag> getFlags() {
    return flags;
  }

  @Override
  public String toString() {
    // Gives, for example, "name[2]:" followed by the type's bucket; an unplaced field shows [-1].
    return getName() + "[" + getPosition() + "]:" + getType().getBucket();
  }
}
