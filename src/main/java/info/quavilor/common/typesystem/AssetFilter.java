/*
 * Holds the selection and flags of an asset revalidation and turns them into a JSON query string
 * and a JSON form. The constructor replaces null lists with empty ones, so the query, JSON and
 * equality code never meets a null list; only purge stays nullable. toJson and fromJson round-trip
 * every field, and fromJson reads missing or null members as empty lists, false flags or an absent
 * purge. toString prints the toJson form.
 */
package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.sample.AssetFilterSample;
import info.quavilor.common.sample.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Selects the Speed Kit assets of a revalidation: assets whose URL is one of urls or starts with
 * one of prefixes (all assets when both are empty), restricted to contentTypes when given.
 * purge: true deletes the selected assets, false revalidates them without deleting anything, and
 * absent revalidates them and deletes those no client holds. instant revalidations bypass the
 * caches while they run; forceUpdate rewrites assets even when the origin reports no change;
 * verbose reports problems through the notification service.
 */
@Sample(AssetFilterSample.class)
public class AssetFilter {

    private final List<String> urls;
    private final List<String> prefixes;
    private final List<String> contentTypes;
    /**
     * Boxed so that an absent purge (null) can be told apart from false.
     */
    private final Boolean purge;
    private final boolean instant;
    private final boolean forceUpdate;
    private final boolean verbose;

    public AssetFilter(List<String> urls, List<String> prefixes, List<String> contentTypes, Boolean purge,
                       boolean instant, boolean forceUpdate, boolean verbose) {
        // Null lists become empty here so later code can iterate without null checks; a non-null
        // list is stored as passed.
        this.urls = urls == null ? Collections.emptyList() : urls;
        this.prefixes = prefixes == null ? Collections.emptyList() : prefixes;
        this.contentTypes = contentTypes == null ? Collections.emptyList() : contentTypes;
        this.purge = purge;
        this.instant = instant;
        this.forceUpdate = forceUpdate;
        this.verbose = verbose;
    }

    public Boolean getPurge() {
        return purge;
    }

    public boolean isInstant() {
        return instant;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * The asset query, e.g. {"$or":[{"url":{"$in":[..]}},{"url":{"$regex":"^\\Q..\\E"}}],
     * "contentType":{"$in":[..]}}; "{}" selects all assets.
     */
    public String createQueryString() {
        JsonObject query = new JsonObject();
        JsonArray urlConditions = new JsonArray();
        // All URLs share one $in condition, while each prefix below becomes its own regex
        // condition.
        if (!urls.isEmpty()) {
            urlConditions.add(condition("url", "$in", toArray(urls)));
        }
        for (String prefix : prefixes) {
            // Pattern.quote wraps the prefix in \Q..\E so characters such as '.' or '?' match
            // literally, and '^' anchors it to the start of the URL. For example, urls ["/a"] and
            // prefixes ["/img"] give
            // {"$or":[{"url":{"$in":["/a"]}},{"url":{"$regex":"^\\Q/img\\E"}}]}. Duplicate
            // prefixes are kept as duplicate conditions.
            urlConditions.add(condition("url", "$regex", new JsonPrimitive("^" + Pattern.quote(prefix))));
        }
        // No $or member is written when both lists are empty, which leaves URLs unrestricted.
        if (urlConditions.size() > 0) {
            query.add("$or", urlConditions);
        }
        if (!contentTypes.isEmpty()) {
            // contentType sits beside $or at the top level, so it narrows whatever the URL part
            // selects.
            query.add("contentType", condition("$in", toArray(contentTypes)));
        }
        return query.toString();
    }

    /**
     * Nests as {field:{operator:value}}; for example condition("url","$in",[..]) gives
     * {"url":{"$in":[..]}}.
     */
    private static JsonObject condition(String field, String operator, JsonElement value) {
        JsonObject condition = new JsonObject();
        condition.add(field, condition(operator, value));
        return condition;
    }

    /**
     * Builds only the inner {operator:value} part, which the contentType member uses directly
     * without a field wrapper.
     */
    private static JsonObject condition(String operator, JsonElement value) {
        JsonObject condition = new JsonObject();
        condition.add(operator, value);
        return condition;
    }

    private static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Reads a JSON array of strings. A missing or JSON null member yields an empty list, and a
     * non-array member throws from getAsJsonArray.
     */
    private static List<String> toList(JsonElement json) {
        List<String> list = new ArrayList<>();
        if (json != null && !json.isJsonNull()) {
            json.getAsJsonArray().forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    /**
     * A missing or JSON null member reads as false, so every boolean flag is optional in fromJson.
     */
    private static boolean toBoolean(JsonElement json) {
        return json != null && !json.isJsonNull() && json.getAsBoolean();
    }

    /**
     * {"urls":[..],"prefixes":[..],"contentTypes":[..],"purge":true,"instant":false,
     * "forceUpdate":false,"verbose":false}; purge is left out when absent.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.add("urls", toArray(urls));
        json.add("prefixes", toArray(prefixes));
        json.add("contentTypes", toArray(contentTypes));
        // Leaving purge out, rather than writing false, lets fromJson restore it as null, the
        // third purge state.
        if (purge != null) {
            json.addProperty("purge", purge);
        }
        json.addProperty("instant", instant);
        json.addProperty("forceUpdate", forceUpdate);
        json.addProperty("verbose", verbose);
        return json;
    }

    /**
     * Every member is optional.
     */
    public static AssetFilter fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        // purge is read separately because, unlike the other flags, a missing value must stay null
        // instead of becoming false.
        JsonElement purge = object.get("purge");
        return new AssetFilter(toList(object.get("urls")), toList(object.get("prefixes")), toList(object.get("contentTypes")),
                purge == null || purge.isJsonNull() ? null : purge.getAsBoolean(), toBoolean(object.get("instant")),
                toBoolean(object.get("forceUpdate")), toBoolean(object.get("verbose")));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssetFilter that = (AssetFilter) o;
        // List.equals compares contents only, so the empty ArrayList built by fromJson equals the
        // emptyList set by the constructor.
        return instant == that.instant && forceUpdate == that.forceUpdate && verbose == that.verbose
                && urls.equals(that.urls) && prefixes.equals(that.prefixes) && contentTypes.equals(that.contentTypes)
                && Objects.equals(purge, that.purge);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, and list hashes depend only on contents, so
        // equal filters hash alike.
        return Objects.hash(urls, prefixes, contentTypes, purge, instant, forceUpdate, verbose);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
