package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * The ACL of a class: the bucket permissions plus who may add fields and code (schemaAdd),
 * replace the class (schemaReplace) and derive subclasses (schemaSubclass).
 */
public class BucketAcl extends BaseBucketAcl {

    private final Permission schemaAdd;
    private final Permission schemaReplace;
    private final Permission schemaSubclass;

    public BucketAcl(Permission load, Permission update, Permission insert, Permission delete, Permission query,
                     Permission schemaAdd, Permission schemaReplace, Permission schemaSubclass) {
        super(load, update, insert, delete, query);
        this.schemaAdd = Objects.requireNonNull(schemaAdd);
        this.schemaReplace = Objects.requireNonNull(schemaReplace);
        this.schemaSubclass = Objects.requireNonNull(schemaSubclass);
    }

    /**
     * Objects are public; the schema may be changed by nodes and admins.
     */
    public static BucketAcl createDefault() {
        return new BucketAcl(Permission.PUBLIC, Permission.PUBLIC, Permission.PUBLIC, Permission.PUBLIC, Permission.PUBLIC,
                Permission.NODE, Permission.NODE, Permission.NODE);
    }

    /**
     * The asset file bucket: files are written by the server only, revalidation needs query rights
     * (nodes and admins). In debug mode the files can be loaded by everybody.
     */
    public static BucketAcl createBaqendAssets(boolean debug) {
        return new BucketAcl(debug ? Permission.PUBLIC : Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL,
                Permission.DENY_ALL, Permission.NODE, Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL);
    }

    public Permission getSchemaAddPermission() {
        return schemaAdd;
    }

    public Permission getSchemaReplacePermission() {
        return schemaReplace;
    }

    public Permission getSchemaSubclassPermission() {
        return schemaSubclass;
    }

    public boolean hasSchemaAddPermission(UserInfo userInfo) {
        return schemaAdd.hasPermission(userInfo);
    }

    /**
     * The bucket permissions plus "schemaAdd", "schemaReplace" and "schemaSubclass".
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.add("schemaAdd", schemaAdd.toJson());
        json.add("schemaReplace", schemaReplace.toJson());
        json.add("schemaSubclass", schemaSubclass.toJson());
        return json;
    }

    /**
     * A missing permission is public.
     */
    public static BucketAcl fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        BaseBucketAcl base = BaseBucketAcl.fromJson(object);
        return new BucketAcl(base.getLoadPermission(), base.getUpdatePermission(), base.getInsertPermission(),
                base.getDeletePermission(), base.getQueryPermission(), Permission.fromJson(object.get("schemaAdd")),
                Permission.fromJson(object.get("schemaReplace")), Permission.fromJson(object.get("schemaSubclass")));
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        BucketAcl that = (BucketAcl) o;
        return schemaAdd.equals(that.schemaAdd) && schemaReplace.equals(that.schemaReplace)
                && schemaSubclass.equals(that.schemaSubclass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), schemaAdd, schemaReplace, schemaSubclass);
    }
}
