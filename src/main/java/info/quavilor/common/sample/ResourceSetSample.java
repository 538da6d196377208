/*
 * Supplies an example resource set that lists the three paths /db, /file and /query.
 */
package info.quavilor.common.sample;

import info.quavilor.rest.util.Module;
import info.quavilor.rest.util.ResourceSet;

import java.util.List;

public class ResourceSetSample {

    public static ResourceSet createSampleObject(Module module) {
        return new ResourceSet(List.of("/db", "/file", "/query"));
    }
}
