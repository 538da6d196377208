package info.quavilor.common.typesystem;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UserRegisterSample;
import info.quavilor.pluggable.types.data.OUser;

/**
 * A registration: the new user object, its password (null for OAuth users) and whether the new
 * user is logged in right away, optionally with a global token.
 */
@Sample(UserRegisterSample.class)
public class UserRegister {

    private final OUser user;
    private final String password;
    private final boolean login;
    private final boolean global;

    /**
     * A registration without login.
     */
    public UserRegister(OUser user, String password) {
        this(user, password, false, false);
    }

    public UserRegister(OUser user, String password, boolean login, boolean global) {
        this.user = user;
        this.password = password;
        this.login = login;
        this.global = global;
    }

    public OUser getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean withLogin() {
        return login;
    }

    public boolean isGlobal() {
        return global;
    }

    /**
     * The user's username with the given password and global flag.
     */
    public UserLogin toUserLogin() {
        return new UserLogin(user.getUsername(), password, global);
    }
}
