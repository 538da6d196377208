package info.quavilor.rest.conversion;

import java.util.HashMap;
import java.util.Map;

/**
 * A context holding its own arguments. Arguments it does not hold are looked up in the parent
 * context, if there is one; setting an argument never changes the parent.
 */
public class SimpleContext implements Context {

    private final Context parent;
    private final Map<String, Object> arguments = new HashMap<>();

    public SimpleContext() {
        this(null);
    }

    public SimpleContext(Context parent) {
        this.parent = parent;
    }

    @Override
    public void setArgument(String name, Object value) {
        arguments.put(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getArgument(String name, T defaultValue) {
        if (arguments.containsKey(name)) {
            return (T) arguments.get(name);
        }
        return parent == null ? defaultValue : parent.getArgument(name, defaultValue);
    }
}
