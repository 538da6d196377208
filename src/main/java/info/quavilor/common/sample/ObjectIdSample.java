/*
 * Supplies an object id made from a random UUID string, so each call returns a different id.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.rest.util.Module;

import java.util.UUID;

public class ObjectIdSample {

    public static ObjectId createSampleObject(Module module) {
        return new ObjectId(UUID.randomUUID().toString());
    }
}
