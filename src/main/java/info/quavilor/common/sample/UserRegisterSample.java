/*
 * Builds a UserRegister example around a real user object. It asks the module for the Schema and
 * instantiates the User class with a fresh reference and the default object ACL. It then sets the
 * username and wraps the user with a password and two boolean flags. A BucketNotFound raised by
 * the schema lookup propagates to the caller.
 */
package info.quavilor.common.sample;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserRegister;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.util.Module;

public class UserRegisterSample {

    public static UserRegister createSampleObject(Module module) throws BucketNotFound {
        Schema schema = module.moduleInstance(Schema.class);
        OUser user = schema.getClass(Bucket.USER).newInstance(ObjectRef.create(Bucket.USER), ObjectAcl.createDefault());
        user.setUsername("alice@example.com");
        return new UserRegister(user, "s3cret", true, false);
    }
}
