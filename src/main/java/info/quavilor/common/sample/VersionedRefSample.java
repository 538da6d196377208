/*
 * Provides the VersionedRef sample by returning the ObjectRef sample, so both samples yield the
 * same kind of reference.
 */
package info.quavilor.common.sample;

import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.util.Module;

public class VersionedRefSample {

    public static VersionedRef createSampleObject(Module module) {
        return ObjectRefSample.createSampleObject(module);
    }
}
