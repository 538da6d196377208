/*
 * Pairs a read and a write Permission and hands access checks to them. The getters return the live
 * Permission objects, whose rule sets can be changed in place, which is how createAdmin adds its
 * rules. toJson and fromJson round-trip the ACL as a two-key object.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * Read and write permissions of one object or file.
 */
public class ObjectAcl {

    private final Permission read;
    private final Permission write;

    /**
     * Without rules: everybody may read and write.
     */
    public ObjectAcl() {
        // Each ACL gets its own modifiable Permission instances rather than a shared constant such
        // as Permission.PUBLIC, whose empty sets cannot be added to; createAdmin relies on this.
        this(new Permission(), new Permission());
    }

    private ObjectAcl(Permission read, Permission write) {
        this.read = read;
        this.write = write;
    }

    public static ObjectAcl createDefault() {
        return new ObjectAcl();
    }

    /**
     * Only admins may read and write.
     */
    public static ObjectAcl createAdmin() {
        ObjectAcl acl = new ObjectAcl();
        // Allowing only the admin role leaves every other user unmatched, while admins pass anyway
        // because hasPermission grants them before looking at any rule.
        acl.read.getAllowRules().add(ObjectRef.ADMIN);
        acl.write.getAllowRules().add(ObjectRef.ADMIN);
        return acl;
    }

    public Permission getReadPermissions() {
        return read;
    }

    public Permission getWritePermissions() {
        return write;
    }

    public boolean hasReadPermission(UserInfo userInfo) {
        return read.hasPermission(userInfo);
    }

    public boolean hasWritePermission(UserInfo userInfo) {
        return write.hasPermission(userInfo);
    }

    public boolean hasRules() {
        // True as soon as either side has an allow or deny entry; for example, public read with
        // write denied to one user gives true.
        return !read.isPublicAllowed() || !write.isPublicAllowed();
    }

    /**
     * {"read": {..}, "write": {..}}, each a Permission in its JSON form.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("read", read.toJson());
        json.add("write", write.toJson());
        return json;
    }

    /**
     * Missing parts have no rules, so "{}" gives a public ACL.
     */
    public static ObjectAcl fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        // A missing key reaches Permission.fromJson as null and gives an empty permission; a JSON
        // value that is not an object makes getAsJsonObject throw IllegalStateException.
        return new ObjectAcl(Permission.fromJson(object.get("read")), Permission.fromJson(object.get("write")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectAcl objectAcl = (ObjectAcl) o;
        return read.equals(objectAcl.read) && write.equals(objectAcl.write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
