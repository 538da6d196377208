package info.quavilor.rest.service;

import java.util.regex.Pattern;

/**
 * One element of a method's path signature: a fixed segment, a path argument, a matrix or a query
 * parameter.
 */
public class PathElement {

    public enum Type {
        /** A fixed segment; an empty name stands for a trailing slash. */
        PATH,
        /** A segment argument, {@code :name}. */
        VARIABLE,
        /** A segment argument that must match a pattern, {@code {name:regex}}. */
        REGEX,
        /** The rest of the path, {@code *name}; may be empty and may contain slashes. */
        WILDCARD,
        /** A matrix parameter of the preceding segment, {@code ;name}. */
        MATRIX,
        /** A query parameter. */
        QUERY
    }

    private final Type type;
    private final String name;
    final Pattern pattern;
    Class<?> valueType;
    boolean optional;
    String defaultValue;
    String description;

    PathElement(Type type, String name, Pattern pattern) {
        this.type = type;
        this.name = name;
        this.pattern = pattern;
        this.valueType = type == Type.PATH ? null : String.class;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The class an argument is converted to; null for fixed segments.
     */
    public Class<?> getValueType() {
        return valueType;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * The default as written in the spec, or null.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }
}
