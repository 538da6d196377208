/*
 * Supplies an example index on the username field in ascending order, with its first flag set to
 * true.
 */
package info.quavilor.common.sample;

import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.predefined.QuavilorIndexKey;
import info.quavilor.rest.util.Module;

public class QuavilorIndexSample {

    public static QuavilorIndex createSampleObject(Module module) {
        return new QuavilorIndex(true, new QuavilorIndexKey("username", QuavilorIndexKey.IndexType.ASC));
    }
}
