/*
 * Produces a signed user info by generating a real token and parsing it back, so the sample
 * matches what parsing yields.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.rest.util.Module;
import info.quavilor.util.TokenGenerator;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

public class SignedUserInfoSample {

    /**
     * A token of user 42 with the loggedIn role, signed with a throwaway key.
     */
    public static SignedUserInfo createSampleObject(Module module) {
        // A random UUID serves as the HMAC key, so each call signs with a new key.
        TokenGenerator generator = new TokenGenerator("HmacSHA1", UUID.randomUUID().toString());
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The token is valid from the current second for five minutes.
        String token = generator.generateToken(new ObjectId(42), new ObjectId[] {ObjectRef.LOGGED_IN.getId()}, now,
                now.plus(Duration.ofMinutes(5)));
        return SignedUserInfo.parse(token);
    }
}
