/*
 * Builds the documentation example of a base bucket ACL from predefined permissions plus one
 * permission for logged-in users.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.rest.util.Module;

public class BaseBucketAclSample {

    /**
     * Public downloads, uploads by logged-in users, changes by nodes and admins.
     */
    public static BaseBucketAcl createSampleObject(Module module) {
        // A new Permission receives the logged-in role in its allow rules, so none of the shared
        // predefined permissions is changed.
        Permission loggedIn = new Permission();
        loggedIn.getAllowRules().add(ObjectRef.LOGGED_IN);
        return new BaseBucketAcl(Permission.PUBLIC, Permission.NODE, loggedIn, Permission.NODE, Permission.NODE);
    }
}
