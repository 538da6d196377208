/*
 * Applies a partial update to one stored object by turning the update's operations into one
 * MongoDB update document and running it atomically with findOneAndUpdate. toUpdate maps each
 * operation to an update operator and groups fields under shared operator keys through appendOrSet
 * or the array helpers. toUpdateWithMetadata then adds the version increment and the updatedAt
 * timestamp. partialUpdate pairs that document with a filter from MongoHelper, narrowed by
 * aclQuery for the user, and returns the document as it stands after the update.
 */
package info.quavilor.mongo;

import com.mongodb.MongoException;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.TypedValue;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.mongo.codec.OObjectCodec;
import info.quavilor.pluggable.PartialUpdate;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Inject;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.bson.Document;

public class MongoPartialUpdate implements PartialUpdate {
    private OMongo omongo;

    @Inject
    public MongoPartialUpdate(OMongo omongo) {
        this.omongo = omongo;
    }

    @Override
    public OObject partialUpdate(ObjectRef objectRef, Update update, UserInfo userInfo)
            throws BadRequest, ObjectOutOfDate, ObjectNotFound, PermissionDenied, MultipleUpdateOperationsForbidden {
        // Building the update first means malformed operations fail with BadRequest before the
        // database is touched.
        Document obj = toUpdateWithMetadata(update);
        Document query = MongoHelper.idVersionQuery(objectRef);
        MongoHelper.aclQuery(query, false, userInfo);

        OObject result;
        try {
            // ReturnDocument.AFTER makes the result reflect this update, including the incremented
            // _version and the new updatedAt.
            FindOneAndUpdateOptions options = new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER);
            result = omongo.getCollection(objectRef)
                    .findOneAndUpdate(query, obj, options);
        } catch (MongoException e) {
            // Server error 16837 becomes a BadRequest with the message below; any other driver
            // error propagates unchanged.
            if (e.getCode() == 16837) {
                throw new BadRequest("The partial update was applied on null value or an incompatible type.", e);
            } else {
                throw e;
            }
        }

        // A null result means no document matched the filter. checkWriteAccess is consulted for
        // the cause, and if it returns normally the method returns null.
        if (result == null) {
            omongo.checkWriteAccess(objectRef, userInfo);
        }
        return result;
    }

    public static Document toUpdateWithMetadata(Update update)
            throws BadRequest {
        Document obj = toUpdate(update);

        // Every partial update increments _version by 1. Because appendOrSet overwrites an
        // existing entry, an INCREMENT the caller placed on _version is replaced by this one.
        appendOrSet(obj, "$inc", "_version", 1);

        // The millisecond-ticking UTC clock truncates the timestamp to milliseconds, the precision
        // a BSON date holds.
        Clock clock = Clock.tickMillis(ZoneOffset.UTC);
        appendOrSet(obj, "$set", "updatedAt", TypedValue.fromDateTime(LocalDateTime.now(clock)));
        return obj;
    }

    /**
     * Folds the operations in order into one document keyed by operator. For example, SET name to
     * "a", INCREMENT count by 2 and POP on items give
     * {"$set":{"name":...},"$inc":{"count":2},"$pop":{"items":1}}. Scalar operators on a repeated
     * path silently keep the last value, while the array operators reject a second statement for
     * the same path.
     */
    public static Document toUpdate(Update update)
            throws BadRequest {
        Document obj = new Document();

        for (UpdateOperation op : update) {
            String path = op.getPath();
            DBClassField field = op.getField();

            Object value = op.getValue();
            switch (op.getOperator()) {
                case SET:
                    if (value == null) {
                        // A null SET becomes $unset, which removes the field rather than storing
                        // null; $unset ignores its value, so an empty string is enough.
                        appendOrSet(obj, "$unset", path, "");
                    } else {
                        appendOrSet(obj, "$set", path, new TypedValue(op));
                    }
                    break;
                case INCREMENT:
                    appendOrSet(obj, "$inc", path, value);
                    break;
                case MIN:
                    appendOrSet(obj, "$min", path, value);
                    break;
                case MAX:
                    appendOrSet(obj, "$max", path, value);
                    break;
                case MULTIPLY:
                    appendOrSet(obj, "$mul", path, value);
                    break;
                case PUT:
                    putMap(obj, path, op);
                    break;
                case REMOVE:
                    // REMOVE depends on the field's collection type. For a map, the value is the
                    // key to delete, turned into a path segment (a Ref via getAsPath) and encoded
                    // with OObjectCodec.encodeKey. For sets and lists, the value goes to $pullAll.
                    Bucket bucket = field.getType().getBucket();

                    if (bucket.equals(Bucket.MAP)) {
                        Object key = value;
                        if (key instanceof Ref) key = ((Ref) key).getAsPath();
                        appendOrSet(obj, "$unset", path + "." + OObjectCodec.encodeKey(String.valueOf(key)), "");
                        break;
                    } else if (bucket.equals(Bucket.SET) || bucket.equals(Bucket.LIST)) {
                        removeFromArray(obj, path, new TypedValue(op));
                        break;
                    }
                    // any other field type falls through to $addToSet
                case ADD:
                    // $addToSet receives the value under $each, so a second ADD, or a REMOVE that
                    // falls through, on the same path throws BadRequest.
                    addToArray(obj, "$addToSet", path, new TypedValue(op), false);
                    break;
                case PUSH:
                    addToArray(obj, "$push", path, new TypedValue(op), false);
                    break;
                case UNSHIFT:
                    // UNSHIFT is a $push with $position 0, inserting at the front. Because PUSH
                    // also uses $push, a PUSH and an UNSHIFT on the same path in one update are
                    // rejected.
                    addToArray(obj, "$push", path, new TypedValue(op), true);
                    break;
                case POP:
                    // $pop with 1 removes the last element (POP), and with -1 the first (SHIFT).
                    popArray(obj, path, true);
                    break;
                case SHIFT:
                    popArray(obj, path, false);
                    break;
                case REPLACE:
                    // REPLACE types the raw value by the field's value type parameter rather than
                    // by the operation, as putMap does for map values.
                    appendOrSet(obj, "$set", path, new TypedValue(value, field.getValueTypeParameter()));
                    break;
                case CURRENT_DATE:
                    // $currentDate with true sets the field to the server's current date when the
                    // update runs.
                    appendOrSet(obj, "$currentDate", path, true);
                    break;
                case BITWISE_AND:
                    // The bitwise operators cast the value to Long, so any other value type fails
                    // with ClassCastException here.
                    bitwiseOperation(obj, "and", path, (Long) value);
                    break;
                case BITWISE_OR:
                    bitwiseOperation(obj, "or", path, (Long) value);
                    break;
                case BITWISE_XOR:
                    bitwiseOperation(obj, "xor", path, (Long) value);
                    break;
            }
        }

        return obj;
    }

    /**
     * Sets one dotted path per entry (path, ".", encoded key), so entries are merged into the
     * stored map instead of replacing it; an empty map adds nothing.
     */
    private static void putMap(Document update, String path, UpdateOperation op) {
        Map<?, ?> map = (Map<?, ?>) op.getValue();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof Ref) key = ((Ref) key).getAsPath();
            appendOrSet(update, "$set", path + "." + OObjectCodec.encodeKey(key.toString()),
                    new TypedValue(entry.getValue(), op.getField().getValueTypeParameter()));
        }
    }

    /**
     * Allows one $pullAll per field; a second REMOVE on the same set or list in one update throws
     * BadRequest instead of overwriting the first.
     */
    private static <T> void removeFromArray(Document obj, String field, TypedValue value) throws BadRequest {
        Document remove = obj.get("$pullAll", Document.class);
        if (remove == null) {
            obj.put("$pullAll", remove = new Document());
        } else if (remove.containsKey(field)) {
            throw new BadRequest("Only one $pullAll statement per field allowed");
        }
        remove.put(field, value);
    }

    private static void popArray(Document obj, String field, boolean isPop) throws BadRequest {
        Document pop = obj.get("$pop", Document.class);
        if (pop == null) {
            obj.put("$pop", pop = new Document());
        } else if (pop.containsKey(field)) {
            throw new BadRequest("Only one $pop statement per field allowed");
        }
        pop.append(field, isPop ? 1 : -1);
    }

    /**
     * Shared by $addToSet and $push, it wraps the value in $each; UNSHIFT on tags, for example,
     * yields {"$push":{"tags":{"$each":value,"$position":0}}}. A second statement for the same
     * field under the same operator is rejected.
     */
    private static void addToArray(Document obj, String operator, String field, TypedValue value, boolean prepend) throws BadRequest {
        Document push = obj.get(operator, Document.class);
        if (push == null) {
            obj.put(operator, push = new Document());
        } else if (push.containsKey(field)) {
            throw new BadRequest("Only one " + operator + " statement per field allowed");
        }
        Document each = new Document("$each", value);
        if (prepend) each.append("$position", 0);
        push.append(field, each);
    }

    /**
     * Creates the operator's sub-document on first use, then adds the field; a repeated field
     * replaces the earlier value without error.
     */
    public static void appendOrSet(Document obj, String key, String field, Object value) {
        Document sets = obj.get(key, Document.class);
        if (sets == null) {
            obj.put(key, sets = new Document());
        }
        sets.append(field, value);
    }

    /**
     * Produces {"$bit":{field:{"and", "or" or "xor":mask}}}; two bitwise operations on the same
     * field in one update keep only the last.
     */
    private static void bitwiseOperation(Document obj, String bitwiseOperator, String field, long bitmask) {
        Document bitwise = new Document(bitwiseOperator, bitmask);
        appendOrSet(obj, "$bit", field, bitwise);
    }

}
