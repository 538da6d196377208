/*
 * Bootstraps the server's stored data. The constructor pulls the schema, storage, user, ACL and
 * optional index services from the module registry, and init then runs a fixed sequence: indexes,
 * base roles, the root user, further asset indexes, and file buckets with their ACLs. Role and
 * user creation ignore ObjectExists and file buckets are only given an ACL when they have none, so
 * init can run on every start without overwriting existing data. Other failures are rethrown as
 * RuntimeException and stop init partway.
 */
package info.quavilor.server;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.UserLogin;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.Index;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.QuavilorIndex;
import info.quavilor.predefined.QuavilorIndexKey;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.AssetService;
import info.quavilor.server.services.BucketAclService;
import info.quavilor.server.services.RegisterAndLoginService;
import info.quavilor.util.QuavilorRegistry;

import static info.quavilor.common.typesystem.ObjectRef.ADMIN;
import static info.quavilor.common.typesystem.ObjectRef.LOGGED_IN;
import static info.quavilor.common.typesystem.ObjectRef.NODE;
import static info.quavilor.common.typesystem.ObjectRef.ROOT;
import static info.quavilor.predefined.QuavilorIndexKey.IndexType.ASC;
import static info.quavilor.predefined.QuavilorIndexKey.IndexType.DESC;

/**
 * The Quavilor Application
 */
public class QuavilorApp {
    /**
     * The name of the hosting bucket
     */
    public static final String HOSTING_BUCKET = "www";

    /**
     * The name of the backup bucket
     */
    public static final String BACKUP_BUCKET = "baqend_backups";

    /**
     * The service used to handle user login and registration
     */
    private RegisterAndLoginService userService;

    /**
     * The service used to store the schema
     */
    private Schema schema;

    /**
     * The storage
     */
    private CRUD crud;

    /**
     * The managed indexes
     */
    private Index index;

    /**
     * The acl service used to change acls
     */
    private BucketAclService aclService;

    /**
     * If debug mode is enabled
     */
    private boolean debug;

    /**
     * Every service except Index is fetched unconditionally. Index is left null when the registry
     * lacks it, which turns createIndex and removeIndex into no-ops.
     */
    @Inject
    public QuavilorApp(QuavilorRegistry modules, QuavilorConfiguration configuration) {
        this.userService = (RegisterAndLoginService) modules.getModule().moduleInstance(RegisterAndLoginService.class);
        this.schema = (Schema) modules.getModule().moduleInstance(Schema.class);
        this.crud = (CRUD) modules.getModule().moduleInstance(CRUD.class);
        this.aclService = (BucketAclService) modules.getModule().moduleInstance(BucketAclService.class);
        this.debug = configuration.debug();

        // Checking availability first keeps a registry without an index module from failing
        // construction.
        if (modules.isAvailable(Index.class)) {
            this.index = (Index) modules.getModule().moduleInstance(Index.class);
        }
    }

    /**
     * Initiate the indexes, base roles, root user and file buckets
     *
     * @throws RestException if an index cannot be created
     */
    public void init() throws RestException {
        // custom indexes
        createIndex(Bucket.USER, new QuavilorIndex(true, new QuavilorIndexKey("username", ASC)));
        // Unlike the user and device indexes, this one is built without the leading boolean
        // argument.
        createIndex(Bucket.ROLE, new QuavilorIndex(new QuavilorIndexKey("users", ASC)));
        createIndex(Bucket.DEVICE, new QuavilorIndex(true, new QuavilorIndexKey("_subscription.endpoint", ASC)));

        // create base roles
        createRole(ADMIN, "admin");
        // Each role uses a fixed ObjectRef, so a second init hits ObjectExists and leaves the
        // stored role unchanged.
        createRole(NODE, "node");
        createRole(LOGGED_IN, "loggedIn");

        // create the root user
        createUser(ROOT, "root", "root");

        createIndex(Bucket.SPEED_KIT_PERFORMANCE, new QuavilorIndex(true, new QuavilorIndexKey("start", ASC), new QuavilorIndexKey("interval", ASC), new QuavilorIndexKey("metric", ASC), new QuavilorIndexKey("group", ASC)));

        createIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(new QuavilorIndexKey("url", ASC), new QuavilorIndexKey("expiresAt", ASC)));
        // The compound index is created before the single-field url index is dropped, so the
        // bucket always has an index starting with url during the switch.
        removeIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(false, new QuavilorIndexKey("url", ASC)));
        createIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(new QuavilorIndexKey("contentType", ASC), new QuavilorIndexKey("expiresAt", ASC)));
        // Same create-then-drop order as for url, here for contentType.
        removeIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(false, new QuavilorIndexKey("contentType", ASC)));

        // priority is descending, so within one revalidationIDs value higher priorities come
        // first, with id as a final tiebreak.
        createIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(new QuavilorIndexKey("revalidationIDs", ASC), new QuavilorIndexKey("priority", DESC), new QuavilorIndexKey("id", ASC)));

        createIndex(Bucket.SPEED_KIT_ASSET, new QuavilorIndex(new QuavilorIndexKey("id", ASC), new QuavilorIndexKey("isInstant", ASC)));

        // Infrastructure buckets
        createFileBucket(new Bucket(HOSTING_BUCKET, Bucket.BucketType.file), BaseBucketAcl.createPublicReadable());
        // The backup bucket gets an admin-only ACL, but only on first creation; an ACL already
        // stored for it is kept.
        createFileBucket(new Bucket(BACKUP_BUCKET, Bucket.BucketType.file), BaseBucketAcl.createAdmin());
        BucketAcl assetFileBucketAcl = BucketAcl.createBaqendAssets(debug);
        createFileBucket(AssetService.ASSET_FILE_BUCKET, assetFileBucketAcl);
        // Only the asset bucket is also forced. Even when an ACL already existed, its deny-all
        // state per operation is brought in line with the ACL built above from the debug flag.
        forceBucketACL(AssetService.ASSET_FILE_BUCKET, assetFileBucketAcl);
    }

    /**
     * Merges the stored ACL with the required one operation by operation through
     * forceDenyPermission. It writes back only when the merge changed something, so a repeated
     * init performs no write.
     */
    private void forceBucketACL(Bucket bucket, BaseBucketAcl forceAcls) {
        try {
            BaseBucketAcl bucketAcl = aclService.getBucketAcl(bucket);
            BaseBucketAcl updatedPermission = new BaseBucketAcl(
                    forceDenyPermission(bucketAcl.getLoadPermission(), forceAcls.getLoadPermission()),
                    forceDenyPermission(bucketAcl.getUpdatePermission(), forceAcls.getUpdatePermission()),
                    forceDenyPermission(bucketAcl.getInsertPermission(), forceAcls.getInsertPermission()),
                    forceDenyPermission(bucketAcl.getDeletePermission(), forceAcls.getDeletePermission()),
                    forceDenyPermission(bucketAcl.getQueryPermission(), forceAcls.getQueryPermission()));
            if (!bucketAcl.equals(updatedPermission)) {
                aclService.setBucketAcl(bucket, updatedPermission);
            }
        } catch (ServiceUnavailable | BucketNotFound e) {
            // The checked service errors become unchecked, which aborts the rest of init.
            throw new RuntimeException(e);
        }
    }

    /**
     * For example, if the stored load permission grants some users but the required one is
     * deny-all, the flags differ and the required one is returned. If both grant users, even
     * different ones, the stored permission is kept.
     */
    private Permission forceDenyPermission(Permission currentPermission, Permission enforcedPermission) {
        // Overwrite permission if allow/deny setting differs, keep currentPermission permission otherwise
        if (currentPermission.isDenyAll() != enforcedPermission.isDenyAll()) {
            return enforcedPermission;
        }
        return currentPermission;
    }

    private void createIndex(Bucket bucket, QuavilorIndex indexSpec) throws RestException {
        // Without an index module this silently skips the index, so later queries run unindexed.
        if (index != null) {
            this.index.createIndex(bucket, indexSpec);
        }
    }

    private void removeIndex(Bucket bucket, QuavilorIndex indexSpec) {
        if (index != null) {
            this.index.dropIndex(bucket, indexSpec);
        }
    }

    /**
     * Creates a user in the database
     *
     * @param userRef  The user ref
     * @param username The username of the user
     * @param password The password of the user
     */
    private void createUser(ObjectRef userRef, String username, String password) {
        // The user object comes from the schema's USER class with an admin ACL. Its credentials
        // are applied through the user service before the insert, which runs with root user info.
        try {
            OUser user = (OUser) schema.getClass(Bucket.USER).newInstance(userRef, ObjectAcl.createAdmin());

            this.userService.setUsernameAndPassword(user, new UserLogin(username, password));

            // An existing root user raises ObjectExists below, so its stored credentials are never
            // reset by init.
            this.crud.insert(userRef, user, UserInfo.ROOT);
        } catch (ObjectExists e) {
            //OK user already exists
        } catch (RestException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a role in the database
     *
     * @param roleRef The role ref
     * @param name    The name of the role
     */
    private void createRole(ObjectRef roleRef, String name) {
        try {
            // Built like createUser, but the role only carries its name value.
            OObject role = schema.getClass(Bucket.ROLE).newInstance(roleRef, ObjectAcl.createAdmin());

            role.setValue("name", name);

            this.crud.insert(roleRef, role, UserInfo.ROOT);
        } catch (ObjectExists e) {
            // OK role already exists
        } catch (RestException e) {
            throw new RuntimeException(e);
        }
    }

    private void createFileBucket(Bucket bucket, BaseBucketAcl acl) {
        // An existing ACL, possibly changed since, is left untouched. Only a bucket with no ACL
        // gets the given default.
        if (!aclService.hasBucketAcl(bucket)) {
            try {
                aclService.setBucketAcl(bucket, acl);
            } catch (ServiceUnavailable serviceUnavailable) {
                throw new RuntimeException(serviceUnavailable);
            }
        }
    }

}
