/*
 * Creates an example user object from the user class of the schema that the module provides, then
 * fills in its version, timestamps, username and active state.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class OObjectSample {

    /**
     * A verified user of the schema, created a day ago and updated now.
     */
    public static OUser createSampleObject(Module module) throws RestException {
        Schema schema = module.moduleInstance(Schema.class);
        // The instance gets a newly created ref in the user bucket and the default ACL.
        OUser user = schema.getClass(Bucket.USER).newInstance(ObjectRef.create(Bucket.USER), ObjectAcl.createDefault());
        // Truncated to whole seconds so that the example timestamps show no fractions; createdAt
        // is set one day before updatedAt.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        user.setVersion(new Version(2));
        user.setValue("createdAt", now.minusDays(1));
        user.setValue("updatedAt", now);
        user.setUsername("jane.doe@example.com");
        user.setInactive(false);
        return user;
    }
}
