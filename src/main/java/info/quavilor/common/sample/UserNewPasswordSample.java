/*
 * Builds a fixed UserNewPassword example from an email-style username and two different password
 * strings.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.UserNewPassword;
import info.quavilor.rest.util.Module;

public class UserNewPasswordSample {

    public static UserNewPassword createSampleObject(Module module) {
        return new UserNewPassword("alice@example.com", "s3cret", "n3wS3cret");
    }
}
