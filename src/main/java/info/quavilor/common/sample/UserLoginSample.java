/*
 * Builds a fixed UserLogin example that holds one email-style username and a password string.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.rest.util.Module;

public class UserLoginSample {

    public static UserLogin createSampleObject(Module module) {
        return new UserLogin("alice@example.com", "s3cret");
    }
}
