/*
 * Stores access-log and app-log entries for the configured app in two collections of the "_logs"
 * database. Writes are buffered in memory and read back through the CRUD and ad-hoc query
 * interfaces. insert only places an entry on the queue for its bucket; a task scheduled in the
 * constructor calls run every 100 ms, which drains both queues and bulk-inserts them. Reads go
 * through getCollection, which maps the two log buckets to their collections and rejects any other
 * bucket, and every read filters on the app name, so entries of other apps are not returned.
 * Updates, deletes, truncation and imports are refused, so this class only ever adds entries.
 */
package info.quavilor.mongo;

import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CountOptions;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectExists;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.PermissionDenied;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.mongo.codec.QuavilorLoggingCodecProvider;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.KeyGenerator;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.util.Inject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoLogger implements Runnable, CRUD, AdhocQuerys, KeyGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(MongoLogger.class);
    /**
     * Threshold used twice: insert notifies once more than 100 entries are queued, and run keeps
     * looping while at least 100 are still queued. FLUSH_INTERVAL_MS is both the initial delay and
     * the period of the scheduled flush.
     */
    private static final int BULK_SIZE = 100;
    private static final int FLUSH_INTERVAL_MS = 100;
    private final String app;

    /**
     * Unbounded queues filled by insert on caller threads and drained by run; LinkedBlockingQueue
     * lets offer, size and drainTo be used concurrently without extra locking.
     */
    private LinkedBlockingQueue<OObject> accessQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<OObject> appQueue = new LinkedBlockingQueue<>();
    private MongoCollection<OObject> accesslog;
    private MongoCollection<OObject> applog;

    @Inject
    public MongoLogger(OMongo mongo, QuavilorConfiguration configuration, ScheduledExecutorService scheduledExecutorService) {
        this.app = configuration.app();

        // Unacknowledged write concern means insertMany in run does not wait for the server, and
        // server-side write errors are not reported back.
        MongoDatabase logDB = mongo.getMongo().getDatabase("_logs").withWriteConcern(WriteConcern.UNACKNOWLEDGED);
        // Each collection combines the database's default codec registry with a provider keyed by
        // its log class and the app name, so OObject values are encoded and decoded in the log
        // format.
        accesslog = logDB.getCollection("accesslog", OObject.class)
                .withCodecRegistry(CodecRegistries.fromRegistries(logDB.getCodecRegistry(),
                        CodecRegistries.fromProviders(new QuavilorLoggingCodecProvider(DBClass.ACCESS_LOG, app))))
                .withDocumentClass(OObject.class);

        // The compound index on app then date serves the app filter and the date range that
        // validateQuery adds to every query and count.
        accesslog.createIndex(new Document("app", 1).append("date", 1));

        applog = logDB.getCollection("applog", OObject.class)
                .withCodecRegistry(CodecRegistries.fromRegistries(logDB.getCodecRegistry(), CodecRegistries.fromProviders(
                        new QuavilorLoggingCodecProvider(DBClass.APP_LOG, app))))
                .withDocumentClass(OObject.class);

        applog.createIndex(new Document("app", 1).append("date", 1));

        // A fixed-rate task never overlaps itself, so this schedule never runs two flushes at
        // once.
        scheduledExecutorService.scheduleAtFixedRate(this::run, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public Stream<ObjectRef> queryIds(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported {
        return query(bucket, query, start, count, sort, maxQueryExecutionTime, batchSize, userInfo).map(OObject::getRef);
    }

    @Override
    public Stream<OObject> query(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported {
        Document queryObj = validateQuery(query);
        Document sortObj = sort == null?null:MongoQuery.parseQueryArg(sort, true);

        FindIterable<OObject> cursor = getCollection(bucket).find(queryObj);

        // A start of 0 or less skips nothing, and a count of -1 means no limit. batchSize is set
        // only when positive and the time limit only when non-negative; otherwise the driver
        // defaults apply.
        if (start > 0) cursor.skip(start);
        if (count > -1) cursor.limit(count);
        if (batchSize>0) cursor.batchSize(batchSize);
        if (maxQueryExecutionTime>=0) cursor.maxTime(maxQueryExecutionTime, TimeUnit.MILLISECONDS);

        // With no sort argument sortObj is null, so no sort order is applied.
        cursor.sort(sortObj);

        try {
            return StreamSupport.stream(cursor.spliterator(), false);
        } catch (MongoException e) {
            throw catchQuery(e);
        }
    }

    /**
     * Wraps a driver failure as QueryNotSupported and keeps the driver message, except that error
     * code 50 is reported with a fixed timeout message.
     */
    private QueryNotSupported catchQuery(MongoException e) {
        String msg = e.getMessage();

        if (e.getCode() == 50) {
            msg = "Execution of Mongo operation caused a timeout";
        }
        return new QueryNotSupported(msg);
    }

    @Override
    public Long count(Bucket bucket, String query, int maxQueryExecutionTime, UserInfo userInfo) throws QueryNotSupported {
        // Applies the same app filter and default five-minute date bound as query, so the total
        // matches query's results before skip and limit.
        Document queryObj = validateQuery(query);

        CountOptions countOptions = new CountOptions();
        countOptions.maxTime(maxQueryExecutionTime, TimeUnit.MILLISECONDS);
        return getCollection(bucket).count(queryObj, countOptions);
    }

    @Override
    public List<? extends Ref> list(Bucket bucket, int start, int count) throws BucketNotFound {
        // Log buckets cannot be listed: every call reports the bucket as not found.
        throw new BucketNotFound(bucket);
    }

    @Override
    public OObject load(ObjectRef objectRef, UserInfo userInfo) throws ObjectNotFound, ObjectOutOfDate, BucketNotFound {
        ObjectId id;
        try {
            // Log keys are ObjectId hex strings (see generateKey); a key that does not parse is
            // reported as a missing object.
            id = new ObjectId(objectRef.getId().getKey());
        } catch(Exception e) {
            throw new ObjectNotFound(objectRef);
        }

        // Matching on app as well as _id hides other apps' entries even when their id is known. A
        // non-log bucket throws UnsupportedOperationException from getCollection.
        Document filter = new Document("app", app).append("_id", id);
        OObject first = getCollection(objectRef.getBucket()).find(filter).first();
        if (first == null) {
            throw  new ObjectNotFound(objectRef);
        }
        return first;
    }

    @Override
    public OObject insert(ObjectRef objectRef, OObject object, UserInfo userInfo) throws ObjectExists {
        Bucket bucket = objectRef.getBucket();

        LinkedBlockingQueue<OObject> queue;
        // Only the two log buckets are accepted; any other bucket throws before anything is
        // queued.
        if (bucket.equals(Bucket.ACCESS_LOG)) {
            queue = accessQueue;
        } else if(bucket.equals(Bucket.APP_LOG)) {
            queue = appQueue;
        } else {
            throw new UnsupportedOperationException();
        }

        // The entry reaches the database only at a later flush, so a load straight after insert
        // can still report ObjectNotFound.
        queue.offer(object);
        object.setVersion(new Version(1));

        // More than 100 queued entries wakes any thread waiting on this instance's monitor; the
        // scheduled run drains the queues on its own timer regardless.
        if (queue.size() > BULK_SIZE) {
            synchronized (this) {
                notify();
            }
        }

        return object;
    }

    @Override
    public OObject update(ObjectRef objectRef, OObject object, UserInfo userInfo) throws ObjectOutOfDate, ObjectExists, PermissionDenied {
        // Log entries cannot be changed once stored. update, delete, truncateBucket and
        // importBucket all throw PermissionDenied, whoever the user is.
        throw new PermissionDenied();
    }

    @Override
    public void delete(ObjectRef objectRef, UserInfo userInfo) throws ObjectOutOfDate, PermissionDenied {
        throw new PermissionDenied();
    }

    @Override
    public void truncateBucket(Bucket bucket) throws PermissionDenied {
        throw new PermissionDenied();
    }

    @Override
    public Stream<OObject> exportBucket(Bucket bucket) {
        // Exports every entry of this app with no date bound, unlike query and count, which
        // default to the last five minutes.
        Document filter = new Document("app", app);
        FindIterable<OObject> objects = getCollection(bucket).find(filter);
        return StreamSupport.stream(objects.spliterator(), false);
    }

    private MongoCollection<OObject> getCollection(Bucket bucket) {
        if (bucket.equals(Bucket.ACCESS_LOG)) {
            return accesslog;
        } else if (bucket.equals(Bucket.APP_LOG)) {
            return applog;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void importBucket(Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws PermissionDenied {
        throw new PermissionDenied();
    }

    /**
     * Parses the query and scopes it to this app, adding a lower date bound of five minutes ago
     * when the caller gave none. For example, {"level":"WARN"} becomes
     * {"level":"WARN","date":{"$gt":now minus 5 min},"app":app}, while a query MongoQuery classes
     * as logical is wrapped as {"$and":[{"app":app,"date":...},query]}.
     */
    private Document validateQuery(String queryString) throws QueryNotSupported {
        Document query = MongoQuery.parseQueryArg(queryString, true);

        if(MongoQuery.isLogicalQueryOperator(query)) {
            Document appFilter = new Document();
            appFilter.put("app", app);
            // A caller's date condition in a logical query is recognised only as a top-level $and
            // element with a date key. Under any other operator the list is empty, so the
            // five-minute bound is always added.
            List<Document> queryAnd = (List<Document>) query.getOrDefault("$and", Collections.<Document>emptyList());
            if (!queryAnd.stream().anyMatch(queryPart -> queryPart.containsKey("date"))) {
                appFilter.put("date", new Document("$gt", Date.from(Instant.now().minus(5, ChronoUnit.MINUTES))));
            }

            // Wrapping rather than merging keeps the caller's operator intact while still
            // requiring the app condition.
            query = new Document("$and", Arrays.asList(appFilter, query));

        } else {
            if(!query.containsKey("date")) {
                query.put("date", new Document("$gt", Date.from(Instant.now().minus(5, ChronoUnit.MINUTES))));
            }
            // Put after the date check, this overwrites any app value in the caller's query,
            // keeping results inside this app.
            query.put("app", app);
        }

        return query;
    }

    @Override
    public void run() {
        // Flushes the access queue before the app queue and repeats while either still holds at
        // least 100 entries. For example, with 250 queued access entries the first pass drains all
        // 250; a second pass happens only if 100 or more arrived during the insert.
        do {
            // The size check skips empty queues, since insertMany rejects an empty list.
            if (accessQueue.size()>0) {
                List<OObject> logEntries = new ArrayList<>(accessQueue.size());

                try {
                    // drainTo takes only what is present now; entries offered during the insert
                    // stay queued for the next pass or tick.
                    accessQueue.drainTo(logEntries);
                    accesslog.insertMany(logEntries);
                } catch(Exception e) {
                    LOG.warn("Flushing access logs failed with an exception", e);
                    // On failure the drained entries go back at the tail, behind any offered
                    // meanwhile, and the run ends. An access-log failure therefore also delays the
                    // app-log flush until the next tick.
                    accessQueue.addAll(logEntries);
                    return;
                }
            }

            if (appQueue.size()>0) {
                List<OObject> logEntries = new ArrayList<>(appQueue.size());

                try {
                    appQueue.drainTo(logEntries);
                    applog.insertMany(logEntries);
                } catch(Exception e) {
                    LOG.warn("Flushing app logs failed with an exception", e);
                    appQueue.addAll(logEntries);
                    return;
                }
            }
        } while (accessQueue.size() >= BULK_SIZE || appQueue.size() >= BULK_SIZE);
    }

    @Override
    public int incrementKey(Bucket bucket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String generateKey(Bucket bucket) {
        // Each key is a fresh 24-character ObjectId hex string, the form load parses.
        return new ObjectId().toHexString();
    }
}
