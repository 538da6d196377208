package info.quavilor.predefined;

/**
 * Marks the flags a class field can carry, see {@link QuavilorClassField.QuavilorClassFieldFlag}
 */
public interface DBClassFieldFlag {
}
