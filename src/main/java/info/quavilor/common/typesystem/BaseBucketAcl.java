/*
 * Holds five Permission values, one for each operation on a bucket, and answers access checks by
 * passing the caller's UserInfo to the matching Permission's hasPermission. Two factories give
 * fixed combinations. toJson writes one member per operation, and fromJson reads them back through
 * Permission.fromJson, ignoring other members so that a subclass can reuse it. Equality and
 * hashing compare all five permissions.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.sample.BaseBucketAclSample;
import info.quavilor.common.sample.Sample;

import java.util.Objects;

/**
 * Permissions on a bucket: load, update, insert, delete and query.
 */
@Sample(BaseBucketAclSample.class)
public class BaseBucketAcl {

    private final Permission load;
    private final Permission update;
    private final Permission insert;
    private final Permission delete;
    private final Permission query;

    public BaseBucketAcl(Permission load, Permission update, Permission insert, Permission delete, Permission query) {
        // Nulls are rejected up front so that the check, toJson and equals methods can call each
        // permission without null checks.
        this.load = Objects.requireNonNull(load);
        this.update = Objects.requireNonNull(update);
        this.insert = Objects.requireNonNull(insert);
        this.delete = Objects.requireNonNull(delete);
        this.query = Objects.requireNonNull(query);
    }

    /**
     * Everybody may load; only nodes and admins may change and list.
     */
    public static BaseBucketAcl createPublicReadable() {
        // Load is PUBLIC, and update, insert, delete and query are NODE.
        return new BaseBucketAcl(Permission.PUBLIC, Permission.NODE, Permission.NODE, Permission.NODE, Permission.NODE);
    }

    /**
     * Only admins have access.
     */
    public static BaseBucketAcl createAdmin() {
        // DENY_ALL is used for all five operations.
        return new BaseBucketAcl(Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL);
    }

    public Permission getLoadPermission() {
        return load;
    }

    public Permission getUpdatePermission() {
        return update;
    }

    public Permission getInsertPermission() {
        return insert;
    }

    public Permission getDeletePermission() {
        return delete;
    }

    public Permission getQueryPermission() {
        return query;
    }

    /**
     * Each check consults only its own permission; no operation falls back to another's
     * permission.
     */
    public boolean hasLoadPermission(UserInfo userInfo) {
        return load.hasPermission(userInfo);
    }

    public boolean hasUpdatePermission(UserInfo userInfo) {
        return update.hasPermission(userInfo);
    }

    public boolean hasInsertPermission(UserInfo userInfo) {
        return insert.hasPermission(userInfo);
    }

    public boolean hasDeletePermission(UserInfo userInfo) {
        return delete.hasPermission(userInfo);
    }

    public boolean hasQueryPermission(UserInfo userInfo) {
        return query.hasPermission(userInfo);
    }

    /**
     * {"load": {..}, "update": {..}, "insert": {..}, "delete": {..}, "query": {..}}
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Each member holds the permission's own toJson form, which Permission.fromJson reads
        // back.
        json.add("load", load.toJson());
        json.add("update", update.toJson());
        json.add("insert", insert.toJson());
        json.add("delete", delete.toJson());
        json.add("query", query.toJson());
        return json;
    }

    /**
     * A missing permission is public. Other members (the schema permissions of a BucketAcl) are
     * ignored.
     */
    public static BaseBucketAcl fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        // Permission.fromJson receives null for a missing member. BucketAcl.fromJson passes its
        // whole object here and takes the five bucket permissions from the result.
        return new BaseBucketAcl(Permission.fromJson(object.get("load")), Permission.fromJson(object.get("update")),
                Permission.fromJson(object.get("insert")), Permission.fromJson(object.get("delete")),
                Permission.fromJson(object.get("query")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, a BaseBucketAcl never equals a BucketAcl with the
        // same five permissions.
        if (o == null || getClass() != o.getClass()) return false;
        BaseBucketAcl that = (BaseBucketAcl) o;
        return load.equals(that.load) && update.equals(that.update) && insert.equals(that.insert)
                && delete.equals(that.delete) && query.equals(that.query);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(load, update, insert, delete, query);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
