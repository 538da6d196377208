/*
 * Stores versioned, access-controlled objects in per-bucket MongoDB collections obtained from
 * omongo, and also serves user and role lookups and batch writes. Single-object reads and writes
 * add the caller's ACL rules from MongoHelper.aclQuery to an id/version filter. When a filtered
 * operation matches nothing, omongo.checkReadAccess or checkWriteAccess is asked for the reason,
 * and its exceptions are passed on or mapped. Versions start at 1 on insert, go up by one on each
 * save through $inc, and are set to the batch version in updateAll. createdAt and updatedAt are
 * kept as UTC times truncated to the millisecond.
 */
package info.quavilor.mongo;

import com.google.common.collect.Sets;
import com.mongodb.BasicDBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.InvalidPartialUpdate;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TypedValue;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.TransactionalCRUD;
import info.quavilor.pluggable.UserAndRoles;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.predefined.QuavilorClassField;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.BatchedIterator;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.Document;

public class MongoCRUD implements CRUD, UserAndRoles, TransactionalCRUD {
    private final OMongo omongo;

    @Inject
    public MongoCRUD(OMongo omongo) {
        this.omongo = omongo;
    }

    @Override
    public OObject load(ObjectRef ref, UserInfo userInfo) throws BucketNotFound, ObjectOutOfDate, ObjectNotFound {
        Document query = MongoHelper.idVersionQuery(ref);
        MongoHelper.aclQuery(query, true, userInfo);
        OObject obj = omongo.getCollection(ref).find(query).first();
        if (obj == null) {
            omongo.checkReadAccess(ref, userInfo);
        }
        return obj;
    }

    @Override
    public OObject insert(ObjectRef objectRef, OObject obj, UserInfo userInfo) throws ObjectExists {
        try {
            // A new object always starts at version 1, and both timestamps get the same instant.
            obj.setVersion(new Version(1l));
            LocalDateTime now = utcDateTime();
            obj.setValue("createdAt", now);
            obj.setValue("updatedAt", now);
            omongo.getCollection(obj).insertOne(obj);
            return obj;
        } catch (DuplicateKeyException e) {
            throw new ObjectExists(objectRef);
        } catch (MongoException e) {
            // Error code 11000 is MongoDB's duplicate key error, which can also arrive as a plain
            // MongoException.
            if (e.getCode() == 11000)
                throw new ObjectExists(objectRef);
            else
                throw e;
        }
    }

    @Override
    public OObject update(ObjectRef objectRef, OObject obj, UserInfo userInfo) throws ObjectOutOfDate, ObjectExists, PermissionDenied {
        // Upserting only when the ref carries no version means a versioned ref must match the
        // stored version exactly or the save finds nothing.
        return save(objectRef, obj, userInfo, objectRef.getVersion().isNone());
    }

    /**
     * Sends one findOneAndUpdate that increments _version, $sets the object's fields and $unsets
     * its empty writable fields. Read-only fields and the new version are then copied back from
     * the stored document into obj. A miss or a duplicate key is turned into ObjectExists,
     * ObjectOutOfDate or PermissionDenied through checkWriteAccess.
     */
    private OObject save(ObjectRef objectRef, OObject obj, UserInfo userInfo, boolean upsert) throws ObjectOutOfDate, ObjectExists, PermissionDenied {
        Document idQuery = MongoHelper.idVersionQuery(objectRef);
        MongoHelper.aclQuery(idQuery, false, userInfo);
        // The version is cleared on obj because obj itself is the $set document, so _version
        // changes only through the $inc.
        obj.setVersion(Version.NONE);
        Document update = new Document("$inc", new Document("_version", 1l));
        update.append("$set", obj);
        LocalDateTime now = utcDateTime();
        obj.setValue("updatedAt", now);
        // The creation time is cleared on obj and given only through $setOnInsert, so it is
        // written only when the upsert creates the document.
        obj.setValue("createdAt", null);
        update.append("$setOnInsert", new Document("createdAt", TypedValue.fromDateTime(now)));
        unsetNullValues(update, obj);
        FindOneAndUpdateOptions updateOptions = new FindOneAndUpdateOptions();
        DBClass dbClass;
        try {
            dbClass = omongo.getSchema().getClass(obj.getBucket());
        } catch (BucketNotFound bucketNotFound) {
            throw new RuntimeException(bucketNotFound);
        }
        // Only _version and the class's read-only fields are sent back, since those are the only
        // values copied into obj below.
        Document projection = new Document("_version", 1);
        for (DBClassField field : dbClass.getReadOnlyFields())
            projection.put(field.getName(), 1);
        updateOptions.projection(projection);
        try {
            // ReturnDocument.AFTER makes result carry the incremented version, for example 4 after
            // saving over a stored version 3.
            OObject result = omongo.getCollection(obj).findOneAndUpdate(idQuery, update, updateOptions.returnDocument(ReturnDocument.AFTER).upsert(upsert));
            if (result != null) {
                obj.setVersion(result.getVersion());
                for (DBClassField field : dbClass.getReadOnlyFields())
                    obj.setValue(field, result.getValue(field));
            } else {
                //try to figure out reason
                omongo.checkWriteAccess(objectRef, userInfo);
            }
            return obj;
        } catch (DuplicateKeyException e) {
            throw new ObjectExists(objectRef);
        } catch (MongoException e) {
            // With upsert on, a filter that misses because of the version or ACL makes MongoDB try
            // an insert with an _id that already exists; the check then raises PermissionDenied
            // when write access is the cause.
            if (e.getCode() == 11000) {
                //this happens when the object exists but there is no write permission
                try {
                    omongo.checkWriteAccess(objectRef, userInfo);
                } catch (ObjectNotFound | ObjectOutOfDate ignored) {
                }
                throw new ObjectExists(objectRef);
            } else
                throw e;
        } catch (ObjectNotFound objectNotFound) {
            throw new PermissionDenied("The user has no write permission on object " + objectRef);
        }
    }

    private LocalDateTime utcDateTime() {
        // tickMillis drops sub-millisecond digits, matching the millisecond precision of BSON
        // dates.
        return LocalDateTime.now(Clock.tickMillis(ZoneOffset.UTC));
    }

    @Override
    public void delete(ObjectRef ref, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied {
        MongoCollection col = omongo.getCollection(ref);
        Document idQuery = MongoHelper.idVersionQuery(ref);
        MongoHelper.aclQuery(idQuery, false, userInfo);
        // The delete is filtered by write ACL, so a user without write access deletes nothing
        // rather than getting an error here.
        DeleteResult result = col.deleteOne(idQuery);
        // Only a versioned delete that removed nothing is explained, as out of date or permission
        // denied; a missing object is ignored, and an unversioned miss is silent.
        if (!ref.getVersion().isNone() && result.getDeletedCount() != 1)
            try {
                omongo.checkWriteAccess(ref, userInfo);
            } catch (ObjectNotFound ignored) {
            }
    }

    @Override
    public List<ObjectRef> list(Bucket bucket, int start, int count) {
        // Only _id is fetched, and start documents are skipped; a count of -1 leaves the cursor
        // unlimited.
        FindIterable<Document> cursor = omongo.getCollection(bucket).find(new Document(), Document.class).projection(new Document("_id", 1)).skip(start);
        if (count != -1)
            cursor = cursor.limit(count);
        // The list is presized only when more than one ref is expected.
        List<ObjectRef> result = count > 1 ? new ArrayList<>(count) : new LinkedList<>();
        cursor.map(doc -> ObjectRef.parse(doc.getString("_id"))).into(result);
        return result;
    }

    @Override
    public OUser getUserByName(String username) {
        // No ACL filter is applied to user lookups by name.
        Document query = new Document("username", username);
        return (OUser) omongo.getCollection(Bucket.USER).find(query).first();
    }

    @Override
    public OUser getUser(ObjectRef ref) {
        try {
            // Loads as ROOT, so ACL rules are skipped, and any lookup failure becomes null.
            return (OUser) load(ref, UserInfo.ROOT);
        } catch (BucketNotFound | ObjectOutOfDate | ObjectNotFound e) {
            return null;
        }
    }

    @Override
    public Collection<ObjectRef> getRolesByUser(ObjectRef userRef) {
        BasicDBObject query = new BasicDBObject();
        // Equality against the users array matches roles whose array contains this user's path.
        query.append("users", userRef.getAsPath());
        List<ObjectRef> list = new ArrayList<>(20);
        omongo.getCollection(Bucket.ROLE).find(query, Document.class).projection(new Document("_id", true)).map((doc) -> ObjectRef.parse(doc.getString("_id"))).into(list);
        return list;
    }

    @Override
    public void truncateBucket(Bucket bucket) {
        Document filter = new Document();
        // Reserved ids are kept; for buckets outside SPECIAL_BUCKETS the $nin list is empty and
        // every document is deleted.
        filter.append("_id", new Document("$nin", MongoHelper.reservedIds(bucket)));
        omongo.getCollection(bucket).deleteMany(filter);
    }

    @Override
    public Stream<OObject> exportBucket(Bucket bucket) {
        Document filter = new Document();
        filter.append("_id", new Document("$nin", MongoHelper.reservedIds(bucket)));
        FindIterable<OObject> objects = omongo.getCollection(bucket).find(filter);
        // The stream is sequential and lazy; documents are fetched only as it is consumed.
        return StreamSupport.stream(objects.spliterator(), false);//does the SDK paging automatically.
    }

    @Override
    public OUser getUserByOAuth(String provider, String oauthUserId) {
        // Matches users whose _oAuth subdocument holds oauthUserId under the provider's key.
        Document query = new Document("_oAuth." + provider, oauthUserId);
        return (OUser) omongo.getCollection(Bucket.USER).find(query).first();
    }

    @Override
    public void importBucket(Bucket bucket, Stream<OObject> data, UserInfo userInfo) {
        final UpdateOptions UPSERT_OPTIONS = new UpdateOptions().upsert(true);
        MongoCollection<OObject> collection = omongo.getCollection(bucket);
        //the writes are sent in batches of at most 1000
        Stream<ReplaceOneModel<OObject>> replaces = data
                .map((obj) -> {
                    // Each object gets its own current time, and only missing timestamps and
                    // versions are filled in, so exported values survive a round trip.
                    LocalDateTime now = utcDateTime();
                    if (!obj.hasValue("createdAt"))
                        obj.setValue("createdAt", now);
                    if (!obj.hasValue("updatedAt"))
                        obj.setValue("updatedAt", now);
                    if (obj.getVersion().isNone())
                        obj.setVersion(new Version(1l));
                    return obj;
                })
                .map((obj) -> new ReplaceOneModel<OObject>(MongoHelper.idVersionQuery(obj.getRef()), obj, UPSERT_OPTIONS));
        BatchedIterator.batchStream(replaces, 1000).forEach(collection::bulkWrite);
    }

    @Override
    public Map<String, OObject> loadMetadata(Collection<ObjectRef> refs) {
        Map<String, OObject> result = new HashMap<>(refs.size());
        Map<Bucket, List<ObjectRef>> groups = refs.stream().collect(Collectors.groupingBy(ObjectRef::getBucket));
        Document projection = new Document("_acl", 1).append("_version", 1);
        groups.forEach((bucket, references) -> {
            Document query = getObjectsFilter(references);
            omongo.getCollection(bucket)
                    .find(query)
                    .projection(projection)
                    .forEach((Consumer<OObject>) obj -> result.put(obj.getAsPath(), obj));
        });
        return result;
    }

    //scenario 1: force update with insert
    //scenario 2: force update without insert
    //scenario 3: partial update
    @Override
    public Collection<OObject> updateAll(Version version, Collection<OObject> updates, List<PartialUpdate> partialUpdates) {
        // Groups full updates by bucket, keeping their order within each bucket, and stamps each
        // with a fresh updatedAt.
        Map<Bucket, List<OObject>> updateBuckets = new HashMap<>();
        for (OObject update : updates) {
            List<OObject> inBucket = updateBuckets.get(update.getBucket());
            if (inBucket == null)
                inBucket = new LinkedList<>();
            update.setValue("updatedAt", utcDateTime());
            inBucket.add(update);
            updateBuckets.put(update.getBucket(), inBucket);
        }
        Map<Bucket, List<PartialUpdate>> partialBuckets = partialUpdates.stream().collect(Collectors.groupingBy(upd -> upd.getRef().getBucket()));
        // A bucket that has both kinds of update gets its full updates written before its partial
        // ones.
        Iterable<Bucket> allBuckets = Sets.union(updateBuckets.keySet(), partialBuckets.keySet());
        List<OObject> partiallyUpdatedObjects = new ArrayList<>(partialUpdates.size());
        for (Bucket bucket : allBuckets) {
            if (updateBuckets.containsKey(bucket)) {
                Stream<UpdateOneModel<OObject>> writes = updateBuckets.get(bucket).stream().map((obj) -> {
                    // An object without a version is upserted; every written object then takes the
                    // batch version.
                    boolean upsert = obj.getVersion().isNone();
                    obj.setVersion(version);
                    return getForcedUpdateModel(obj, upsert);
                });
                // Full updates are matched on _id alone, with no version or ACL check.
                omongo.getCollection(bucket).bulkWrite(writes.filter(Objects::nonNull).collect(Collectors.toList()));
            }
            if (partialBuckets.containsKey(bucket)) {
                partialBuckets.get(bucket).forEach(partialUpdate -> {
                    ObjectRef ref = partialUpdate.getRef();
                    Update operations = partialUpdate.getUpdateOperations();
                    Document query = new Document("_id", ref.getAsPath());
                    // The $ne skips an object already at this version, so rerunning the batch does
                    // not apply the operations twice. findOneAndUpdate returns the document after
                    // the update; when skipped, the stored document is loaded instead, and it goes
                    // into the result if it exists.
                    query.append("_version", new Document("$ne", version.getAsLong()));
                    Document toPerform;
                    try {
                        // BadRequest is wrapped unchecked here; validatePartialUpdates runs the
                        // same conversion so invalid operations can be rejected before the batch.
                        toPerform = MongoPartialUpdate.toUpdate(operations);
                        MongoPartialUpdate.appendOrSet(toPerform, "$set", "_version", version.getAsLong());
                        MongoPartialUpdate.appendOrSet(toPerform, "$set", "updatedAt", TypedValue.fromDateTime(utcDateTime()));
                    } catch (BadRequest badRequest) {
                        throw new RuntimeException(badRequest);
                    }
                    OObject updatedObject = omongo.getCollection(bucket).findOneAndUpdate(query, toPerform, new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
                    if (updatedObject == null)
                        updatedObject = omongo.getCollection(bucket).find(new Document("_id", ref.getAsPath())).first();
                    if (updatedObject != null)
                        partiallyUpdatedObjects.add(updatedObject);
                });
            }
        }
        // The result lists the full updates first, then the objects touched by partial updates.
        return Stream.concat(updates.stream(), partiallyUpdatedObjects.stream()).collect(Collectors.toList());
    }

    @Override
    public void validatePartialUpdates(ObjectRef ref, Update update) throws InvalidPartialUpdate {
        try {
            // The converted document is thrown away; only whether conversion succeeds matters.
            MongoPartialUpdate.toUpdate(update);
        } catch (Exception e) {
            throw new InvalidPartialUpdate("The partial updates for object " + ref + " are not valid.", e);
        }
    }

    @Override
    public void deleteAll(Collection<ObjectRef> deletes) {
        Map<Bucket, List<ObjectRef>> groups = deletes.stream().collect(Collectors.groupingBy(ObjectRef::getBucket));
        // One deleteMany per bucket, matched on _id only, with no ACL or version check.
        groups.forEach((bucket, objs) -> omongo.getCollection(bucket).deleteMany(getObjectsFilter(objs)));
    }

    private UpdateOneModel<OObject> getForcedUpdateModel(OObject obj, boolean upsert) {
        // Matches on _id only, so the stored version is overwritten by the one set on obj.
        Document query = new Document("_id", obj.getRef().getAsPath());
        Document update = new Document("$set", obj);
        unsetNullValues(update, obj);
        UpdateOptions options = new UpdateOptions();
        options.upsert(upsert);
        return new UpdateOneModel<>(query, update, options);
    }

    private void unsetNullValues(Document update, OObject obj) {//unsets the writable fields that have no value
        Document nullValues = new Document();
        // Hidden, read-only and metadata-named fields are never unset; for example, with schema
        // fields name and email and only name set, the update gains $unset {email: ""}.
        for (DBClassField field : obj.getClassSchema().getFields())
            if (!field.isHidden() && !field.isReadOnly() && !MongoHelper.METADATA_KEYS.contains(field.getName()))
                if (!obj.hasValue(field))
                    nullValues.append(field.getName(), "");
        // $unset is added only when at least one field has no value; the value "" is ignored by
        // $unset.
        if (nullValues.size() > 0)
            update.append("$unset", nullValues);
    }

    private Document getObjectsFilter(List<ObjectRef> refs) {
        // Matches every document whose _id is one of the given refs.
        return new Document("_id", new Document("$in", refs));
    }
}
