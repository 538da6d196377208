/*
 * Connects to MongoDB from configuration, registers itself and the Mongo-backed components with
 * the registry, and serves typed per-bucket collections, counter keys and reachability checks.
 * configure must run first, since it sets db, mongo and app; before that they are null.
 * getCollection caches one codec-backed collection per bucket in a shared map, which the
 * constructor's spec-update subscription empties. The access checks load an object's version and
 * ACL through that same cache to choose which exception to throw.
 */
package info.quavilor.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.mongo.codec.QuavilorCodecProvider;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.Quavilor;
import info.quavilor.server.services.StateService;
import info.quavilor.util.QuavilorRegistry;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Persists objects in MongoDB and issues per-bucket numeric keys from a counter collection. Typed
 * collections are cached per bucket in collections.
 */
public class OMongo implements Quavilor, KeyGenerator {

    private final QueuedThreadPool threadPool;
    private final Schema schema;
    private final StateService stateService;
    /**
     * Assigned only in configure, so every collection, counter and ping call depends on configure
     * having run.
     */
    private MongoDatabase db;
    /**
     * Maps each bucket to its typed collection, which carries a codec for that bucket's schema
     * class; a concurrent map lets request threads share it.
     */
    private ConcurrentMap<Bucket, MongoCollection<OObject>> collections = new ConcurrentHashMap<>();

    /**
     * Upsert creates a bucket's counter document on first use, and AFTER returns the value after
     * the increment rather than the old one.
     */
    private static final FindOneAndUpdateOptions UPSERT_AND_RETURN_NEW = new FindOneAndUpdateOptions()
            .upsert(true)
            .returnDocument(ReturnDocument.AFTER);

    private MongoClient mongo;
    private String app;


    @Inject
    public OMongo(Schema schema, StateService stateService, QueuedThreadPool threadPool) {
        this.schema = schema;
        this.threadPool = threadPool;
        this.stateService = stateService;
        // Cached collections embed a codec built from the schema class, so they are dropped
        // whenever specs change and rebuilt on next use.
        this.stateService.subscribeOnSpecsUpdate((schema1) -> collections.clear());
    }

    @Override
    public void configure(QuavilorRegistry registry, QuavilorConfiguration configuration) {
        // Registers this instance under the mongo backend, so it is available alongside the
        // component classes below.
        registry.register(BackendType.mongo.name(), this);

        registry.register(BackendType.mongo.name(), MongoCRUD.class);
        registry.register(BackendType.mongo.name(), MongoSchemaMutator.class);
        registry.register(BackendType.mongo.name(), MongoPartialUpdate.class);
        registry.register(BackendType.mongo.name(), MongoQuery.class);
        registry.register(BackendType.mongo.name(), MongoConditionalUpdate.class);
        registry.register(BackendType.mongo.name(), MongoPreparedQuery.class);
        // MongoLogger is the only class registered under the mongolog backend rather than mongo.
        registry.register(BackendType.mongolog.name(), MongoLogger.class);
        registry.register(BackendType.mongo.name(), MongoSchemaVerifier.class);


        QuavilorConfiguration.MongoConfig config = configuration.mongo();
        // The configured write concern gets a wtimeout in milliseconds, so acknowledged writes
        // wait at most that long for replication.
        WriteConcern writeConcern = WriteConcern.valueOf(config.writeConcern()).withWTimeout(config.writeConcernTimeout(), TimeUnit.MILLISECONDS);
        // Retryable writes, the per-host connection pool size and the write concern are applied to
        // the client built below.
        MongoClientOptions options = MongoClientOptions.builder()
                .retryWrites(true)
                .connectionsPerHost(config.maxConnections())
                .writeConcern(writeConcern)
                .build();


        List<MongoCredential> credentials = new LinkedList<>();
        // Credentials come only from the first server URI, in user:password form, and authenticate
        // against the database named after the app.
        if(config.servers()[0].getUserInfo() != null) {
            // The first part is taken as the user name and the second as the password.
            String[] userInfo = config.servers()[0].getUserInfo().split(":");
            credentials.add(MongoCredential.createCredential(userInfo[0], configuration.app(), userInfo[1].toCharArray()));
        }

        // In standalone mode only the first configured server is used.
        if (config.standalone()) {
            mongo = new MongoClient(
                    createAddress(config.servers()[0]),
                    credentials, options
            );
        } else {
            // Every configured URI becomes a ServerAddress, and the client is given the whole
            // list.
            mongo = new MongoClient(
                    Stream.of(config.servers()).map(this::createAddress).collect(Collectors.toList()),
                    credentials, options
            );
        }
        this.db = mongo.getDatabase(configuration.app());
        this.app = configuration.app();
    }

    private ServerAddress createAddress(URI uri) {
        String host = uri.getHost();
        int port = uri.getPort();

        return new ServerAddress(host, port == -1 ? ServerAddress.defaultPort() : port);
    }

    public String getApp() {
        return app;
    }

    public MongoClient getMongo() {
        return mongo;
    }

    /**
     * Upserts a counter document keyed by the bucket name and atomically adds 1 to seq, returning
     * the new value; the first call for a bucket yields 1.
     */
    public int incrementKey(Bucket bucket) {
        // One collection holds the counters for all buckets, one document per bucket name.
        MongoCollection<Document> col = db.getCollection("_counters");

        Document query = new Document("_id", bucket.getName());
        // $inc with the int 1 on a new document stores seq as a 32-bit integer, which is why the
        // result below is read as Integer.
        Document update = new Document("$inc", new Document("seq", 1));

        Document result;
        try {
            result = col.findOneAndUpdate(query, update, UPSERT_AND_RETURN_NEW);
        } catch(MongoException e) {
            // A MongoException leads to exactly one more identical attempt; if that attempt also
            // fails, its exception reaches the caller.
            result = col.findOneAndUpdate(query, update, UPSERT_AND_RETURN_NEW);
        }

        return (Integer) result.get("seq");
    }

    public void checkReadAccess(ObjectRef ref, UserInfo userInfo)  throws ObjectOutOfDate, ObjectNotFound {
        // The exception depends on the caller's ref: no version gives ObjectNotFound, while any
        // version gives ObjectOutOfDate carrying only the bucket and id.
        if(ref.getVersion().isNone()) {
            throw new ObjectNotFound(ref);
        } else {
            throw new ObjectOutOfDate(ObjectRef.of(ref.getBucket(), ref.getId()));
        }
    }

    public void checkWriteAccess(ObjectRef ref, UserInfo userInfo) throws PermissionDenied, ObjectOutOfDate, ObjectNotFound {
        // Reads only the stored version and ACL, through the cached typed collection for the ref's
        // bucket.
        OObject current = findMetadata(ref);
        if(current == null) {
            // A missing object is reported as not found only when the caller gave no version;
            // otherwise it is reported as out of date.
            if(ref.getVersion().isNone()) {
                throw new ObjectNotFound(ref);
            } else {
                throw new ObjectOutOfDate(ObjectRef.of(ref.getBucket(), ref.getId()));
            }
        }
        // Permission is checked against the stored ACL, so a caller without write rights gets
        // PermissionDenied before any version outcome.
        if (!current.getAcl().hasWritePermission(userInfo)) {
            throw new PermissionDenied("The user has no write permission on object " + ref);
        }
        // The exception carries the stored versioned ref, so the caller learns the current
        // version.
        throw new ObjectOutOfDate(current.getVersionedRef());
    }

    /**
     * Loads only _version and _acl of the unversioned object; returns null if the object does not
     * exist.
     */
    private OObject findMetadata(ObjectRef ref) {
        // The query is built from the unversioned ref, so the version given by the caller does not
        // narrow the lookup.
        Document query = MongoHelper.idVersionQuery(ObjectRef.unversionedRef(ref));
        Document projection = new Document("_version", 1).append("_acl", 1);
        // The driver's first() returns null when no document matches, which the caller treats as a
        // missing object.
        return getCollection(ref).find(query).projection(projection).first();
    }

    public MongoCollection<OObject> getCollection(Bucket bucket) {
        // computeIfAbsent builds each bucket's collection once; the checked BucketNotFound cannot
        // leave the lambda, so it is wrapped.
        return collections.computeIfAbsent(bucket, (b) -> {
            try {
                return db.getCollection(bucket.getName())
                        .withCodecRegistry(CodecRegistries.fromRegistries(db.getCodecRegistry(),
                                CodecRegistries.fromProviders(new QuavilorCodecProvider(schema.getClass(bucket)))))
                        .withDocumentClass(OObject.class);
            } catch (BucketNotFound bucketNotFound) {
                // Because the mapping function throws, computeIfAbsent stores nothing, and the
                // next call for the same bucket tries again.
                throw new RuntimeException(bucketNotFound);
            }
        });
    }

    public Schema getSchema() {
        return schema;
    }

    public StateService getStateService() {
        return stateService;
    }

    /**
     * Neither cached nor given the schema codec, so it returns raw BSON Documents and is
     * unaffected by spec updates.
     */
    public MongoCollection<Document> getUntypedCollection(Bucket bucket) {
        return db.getCollection(bucket.getName());
    }

    public MongoCollection<OObject> getCollection(Ref obj) {
        // Goes through the bucket overload, so refs share the same cached collection as their
        // bucket.
        return getCollection(obj.getBucket());
    }

    @Override
    public boolean isAvailable() {
        try {
            // Pings on the thread pool and waits at most 1000 ms; a timeout or any failure reports
            // unavailable.
            CompletableFuture.runAsync(() -> db.runCommand(new BasicDBObject("ping", "1")), threadPool).get(1000, TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
