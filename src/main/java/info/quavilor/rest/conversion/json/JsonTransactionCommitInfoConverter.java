/*
 * Converts a transaction commit to and from one JSON object holding four arrays, and hands each
 * element to the converter registered for its type through the inherited toFormat and toObject.
 * Writing always emits all four arrays, even when they are empty, while reading treats a missing
 * or JSON-null array as empty. Partial updates are read first, each with its own context whose
 * "bucket" argument is the bucket of that update's ref, so the update's paths resolve against that
 * class. Refs in the read and delete sets go through the versioned-ref converter.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.common.typesystem.Update;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.SimpleContext;
import info.quavilor.rest.error.RestException;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction commits as {"readSet": [{"id": .., "version": ..}], "writeSet": [{object}],
 * "deleteSet": [{"id": .., "version": ..}], "partialUpdates": [{"id": .., "version": ..,
 * "update": {"$set": ..}}]}. Missing sets are empty; each object's class is that of its id.
 */
@Accept("application/json")
public class JsonTransactionCommitInfoConverter extends Converter<TransactionCommitInfo, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, TransactionCommitInfo source, Class<?>[] genericParams) throws RestException {
        JsonObject json = new JsonObject();
        json.add("readSet", toArray(context, VersionedRef.class, source.getReadSet()));
        json.add("writeSet", toArray(context, OObject.class, source.getWriteSet()));
        json.add("deleteSet", toArray(context, VersionedRef.class, source.getDeleteSet()));
        JsonArray partialUpdates = new JsonArray();
        for (PartialUpdate partialUpdate : source.getPartialUpdates()) {
            // The ref's JSON object is reused and "update" is added to it, so each entry comes out
            // as {"id", "version", "update"}.
            JsonObject partialUpdateJson = toFormat(context, VersionedRef.class, partialUpdate.getRef()).getAsJsonObject();
            partialUpdateJson.add("update", toFormat(context, Update.class, partialUpdate.getUpdateOperations()));
            partialUpdates.add(partialUpdateJson);
        }
        json.add("partialUpdates", partialUpdates);
        return json;
    }

    @Override
    public TransactionCommitInfo toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        JsonObject json = source.getAsJsonObject();
        // Setting "bucket" to null hides any bucket in the caller's context for the write set
        // only; the read set, delete set and refs use the caller's context unchanged.
        SimpleContext objectContext = new SimpleContext(context);
        objectContext.setArgument("bucket", null);

        List<PartialUpdate> partialUpdates = new ArrayList<>();
        for (JsonElement element : array(json, "partialUpdates")) {
            // Each partial-update element is read twice: first as a ref from its id and version,
            // then through its "update" member as an Update.
            ObjectRef ref = (ObjectRef) toObject(context, VersionedRef.class, element);
            // A fresh context per update keeps one update's bucket from leaking into the next.
            SimpleContext updateContext = new SimpleContext(context);
            updateContext.setArgument("bucket", ref.getBucket());
            partialUpdates.add(new PartialUpdate(ref, (Update) toObject(updateContext, Update.class, element.getAsJsonObject().get("update"))));
        }

        // Constructor order is read set, write set, partial updates, delete set, which differs
        // from the JSON key order.
        return new TransactionCommitInfo(toList(context, ObjectRef.class, json, "readSet"),
                toList(objectContext, OObject.class, json, "writeSet"), partialUpdates,
                toList(context, ObjectRef.class, json, "deleteSet"));
    }

    private JsonArray toArray(Context context, Class<?> type, List<?> elements) throws RestException {
        // The array is presized to the list's length.
        JsonArray array = new JsonArray(elements.size());
        for (Object element : elements) {
            array.add(toFormat(context, type, element));
        }
        return array;
    }

    /**
     * Refs are read as versioned refs, in both of their forms.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> toList(Context context, Class<T> type, JsonObject json, String name) throws RestException {
        List<T> list = new ArrayList<>();
        for (JsonElement element : array(json, name)) {
            // ObjectRef is swapped for VersionedRef as the lookup type, so that converter reads
            // either the id/version object or a bare path string; other types pass through
            // unchanged.
            list.add((T) toObject(context, type == ObjectRef.class ? VersionedRef.class : type, element));
        }
        return list;
    }

    private static JsonArray array(JsonObject json, String name) {
        JsonElement array = json.get(name);
        // A present value that is not an array makes Gson's getAsJsonArray throw
        // IllegalStateException.
        return array == null || array.isJsonNull() ? new JsonArray() : array.getAsJsonArray();
    }
}
