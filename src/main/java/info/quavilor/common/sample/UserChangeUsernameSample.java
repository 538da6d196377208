/*
 * Builds a fixed UserChangeUsername example from two email-style usernames and a password string,
 * for use as a sample object.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.UserChangeUsername;
import info.quavilor.rest.util.Module;

public class UserChangeUsernameSample {

    public static UserChangeUsername createSampleObject(Module module) {
        return new UserChangeUsername("alice@example.com", "alice@example.org", "s3cret");
    }
}
