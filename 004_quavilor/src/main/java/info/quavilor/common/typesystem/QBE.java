package info.quavilor.common.typesystem;

import java.util.Collections;
import java.util.Map;

/**
 * Query by example: matches the objects whose fields equal all the given values.
 */
public class QBE {

    private final Map<String, Object> example;

    public QBE(Map<String, Object> example) {
        this.example = Collections.unmodifiableMap(example);
    }

    public Map<String, Object> getExample() {
        return example;
    }
}
