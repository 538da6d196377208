package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Allow and deny rules over user and role refs. Admins always pass. Otherwise a user is refused
 * when the user or one of its roles is denied, and granted when the allow rules are empty
 * (public) or name the user or one of its roles. DENY_ALL allows only admins.
 */
public class Permission {

    public static final Permission PUBLIC = new Permission(Collections.emptySet(), Collections.emptySet());
    public static final Permission NODE = new Permission(Collections.singleton(ObjectRef.NODE), Collections.emptySet());
    public static final Permission DENY_ALL = new Permission(Collections.singleton(ObjectRef.ADMIN), Collections.emptySet());

    private static final String ALLOW = "allow";
    private static final String DENY = "deny";

    private final Set<ObjectRef> allowRules;
    private final Set<ObjectRef> denyRules;

    /**
     * An empty, modifiable (public) permission.
     */
    public Permission() {
        this(new HashSet<>(), new HashSet<>());
    }

    private Permission(Set<ObjectRef> allowRules, Set<ObjectRef> denyRules) {
        this.allowRules = allowRules;
        this.denyRules = denyRules;
    }

    public Set<ObjectRef> getAllowRules() {
        return allowRules;
    }

    public Set<ObjectRef> getDenyRules() {
        return denyRules;
    }

    public boolean hasPermission(UserInfo userInfo) {
        if (userInfo.isAdmin()) {
            return true;
        }
        if (matches(denyRules, userInfo)) {
            return false;
        }
        return allowRules.isEmpty() || matches(allowRules, userInfo);
    }

    private static boolean matches(Set<ObjectRef> rules, UserInfo userInfo) {
        if (rules.isEmpty()) {
            return false;
        }
        return rules.contains(userInfo.getUser()) || userInfo.getRoles().stream().anyMatch(rules::contains);
    }

    /**
     * Grants (allow true) or refuses (allow false) the user, replacing an opposite rule.
     */
    public void allowUserAccess(ObjectId userId, boolean allow) {
        ObjectRef user = ObjectRef.of(Bucket.USER, userId);
        if (allow) {
            denyRules.remove(user);
            allowRules.add(user);
        } else {
            allowRules.remove(user);
            denyRules.add(user);
        }
    }

    /**
     * True without any rule, i.e. everybody is allowed.
     */
    public boolean isPublicAllowed() {
        return allowRules.isEmpty() && denyRules.isEmpty();
    }

    public boolean isDenyAll() {
        return allowRules.equals(DENY_ALL.allowRules);
    }

    /**
     * The allow rules as concatenated 6 character ref encodings (see ObjectRef.encodeTo), ordered
     * by path.
     */
    public String allowToB64String() {
        return encode(allowRules);
    }

    public String denyToB64String() {
        return encode(denyRules);
    }

    private static String encode(Set<ObjectRef> rules) {
        ByteBuffer buffer = ByteBuffer.allocate(rules.size() * ObjectRef.ENCODED_LENGTH);
        rules.stream().sorted(Comparator.comparing(ObjectRef::getAsPath)).forEach(ref -> ref.encodeTo(buffer));
        return new String(buffer.array(), StandardCharsets.US_ASCII);
    }

    /**
     * {"/db/User/5": "allow", "/db/Role/2": "deny"}
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        allowRules.forEach(ref -> json.addProperty(ref.getAsPath(), ALLOW));
        denyRules.forEach(ref -> json.addProperty(ref.getAsPath(), DENY));
        return json;
    }

    /**
     * Reads toJson's form; null or JSON null gives a public permission. Refs must be users or
     * roles and values "allow" or "deny", else IllegalArgumentException.
     */
    public static Permission fromJson(JsonElement json) {
        Permission permission = new Permission();
        if (json == null || json.isJsonNull()) {
            return permission;
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            ObjectRef ref = ObjectRef.parse(entry.getKey());
            if (!ref.getBucket().equals(Bucket.USER) && !ref.getBucket().equals(Bucket.ROLE)) {
                throw new IllegalArgumentException("Only users and roles can be granted permissions: " + ref);
            }
            String rule = entry.getValue().getAsString();
            if (ALLOW.equals(rule)) {
                permission.allowRules.add(ref);
            } else if (DENY.equals(rule)) {
                permission.denyRules.add(ref);
            } else {
                throw new IllegalArgumentException("Invalid permission rule " + rule);
            }
        }
        return permission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Permission that = (Permission) o;
        return allowRules.equals(that.allowRules) && denyRules.equals(that.denyRules);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allowRules, denyRules);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
