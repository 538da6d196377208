package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.OUser;

/**
 * A loaded user object together with the token info it was loaded for.
 */
public class UserResult {

    private final OUser userObject;
    private final SignedUserInfo signedUserInfo;

    public UserResult(OUser userObject, SignedUserInfo signedUserInfo) {
        this.userObject = userObject;
        this.signedUserInfo = signedUserInfo;
    }

    public OUser getUserObject() {
        return userObject;
    }

    public SignedUserInfo getSignedUserInfo() {
        return signedUserInfo;
    }
}
