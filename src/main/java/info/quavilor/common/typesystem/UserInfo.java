/*
 * Identifies a user and roles, either by bare ids or by bucket-tagged refs. The id constructor
 * stores ids only, and getUser/getRoles build refs on first call and cache them. The ref
 * constructor checks buckets and derives the ids at once. Equality, hashing and toString use the
 * ids, while role checks and JSON use the refs.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class UserInfo {

    public static final UserInfo ANONYMOUS = new UserInfo(ObjectRef.ANONYMOUS.getId());
    public static final UserInfo ROOT = new UserInfo(ObjectRef.ROOT.getId(), ObjectRef.ADMIN.getId());

    private final ObjectId userId;
    private final ObjectId[] roleIds;

    private ObjectRef user;

    private List<ObjectRef> roles;

    public UserInfo(ObjectId userId, ObjectId... roleIds) {
        // Both are required: a null user id or role array throws NullPointerException, though an
        // empty role array is allowed.
        this.userId = Objects.requireNonNull(userId);
        this.roleIds = Objects.requireNonNull(roleIds);
    }

    public UserInfo(ObjectRef user, List<ObjectRef> roles) {
        if (!user.getBucket().equals(Bucket.USER)) {
            throw new IllegalArgumentException("The ref " + user.getAsPath() + " must be an user reference.");
        }
        this.user = user;
        this.userId = user.getId();
        this.roles = roles;
        // Each role must be in the ROLE bucket; the first one that is not aborts construction with
        // IllegalArgumentException. The roles list is kept by reference.
        this.roleIds = this.roles.stream().map(role -> {
            if (!role.getBucket().equals(Bucket.ROLE)) {
                throw new IllegalArgumentException("The ref " + role.getAsPath() + " must be a role reference.");
            }
            return role.getId();
        }).toArray(ObjectId[]::new);
    }

    public boolean isSigned() {
        return false;
    }

    public SignedUserInfo asSigned() {
        throw new IllegalStateException("This userInfo is not signed.");
    }

    public ObjectId getUserId() {
        return userId;
    }

    public ObjectId[] getRoleIds() {
        return roleIds;
    }

    public ObjectRef getUser() {
        if (user == null) {
            // Built on first use when the id constructor was used; the ref constructor has already
            // set it.
            this.user = ObjectRef.of(Bucket.USER, userId);
        }
        return user;
    }

    public List<ObjectRef> getRoles() {
        if (roles == null) {
            // An empty id array yields the shared immutable empty list; otherwise the refs keep
            // the order of roleIds.
            if (roleIds.length == 0) {
                this.roles = Collections.emptyList();
            } else {
                List<ObjectRef> set = new ArrayList<>(roleIds.length);
                for (ObjectId id : roleIds) {
                    set.add(ObjectRef.of(Bucket.ROLE, id));
                }
                this.roles = set;
            }
        }
        return roles;
    }

    public boolean isAnonymous() {
        return getUserId().equals(ObjectRef.ANONYMOUS.getId());
    }

    public boolean isAdmin() {
        return hasRole(ObjectRef.ADMIN);
    }

    public boolean isNode() {
        return hasRole(ObjectRef.NODE);
    }


    public boolean hasRole(ObjectRef roleId) {
        // Uses List.contains, so the match depends on ObjectRef equality and scans the roles in
        // order.
        return getRoles().contains(roleId);
    }

    @Override
    public String toString() {
        return getUserId() + ", " + Arrays.toString(getRoleIds());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a SignedUserInfo never equals a plain UserInfo with the
        // same ids.
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        // Arrays.equals is order-sensitive, so the same roles in another order make the objects
        // unequal.
        if (!Arrays.equals(roleIds, userInfo.roleIds)) return false;
        if (!userId.equals(userInfo.userId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = userId.hashCode();
        result = 31 * result + Arrays.hashCode(roleIds);
        return result;
    }

    public static UserInfo fromJson(JsonObject jsonObject) {
        ObjectRef user = ObjectRef.parse(jsonObject.get("user").getAsString());
        // A missing "roles" key gives an empty list; the ref constructor then checks each bucket.
        JsonArray jsonRoles = jsonObject.has("roles") ? jsonObject.get("roles").getAsJsonArray() : new JsonArray();
        List<ObjectRef> roles = new ArrayList<>(jsonRoles.size());
        for (JsonElement jsonRole : jsonRoles) {
            roles.add(ObjectRef.parse(jsonRole.getAsString()));
        }

        return new UserInfo(user, roles);
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("user", getUser().getAsPath());
        JsonArray jsonRoles = new JsonArray();
        for (ObjectRef roles : getRoles()) {
            jsonRoles.add(roles.getAsPath());
        }
        jsonObject.add("roles", jsonRoles);
        return jsonObject;
    }
}
