/*
 * Stores prepared queries in memory under random UUID strings and runs them against the bucket's
 * Mongo collection. prepareQuery checks the bucket, the parameter types and the placeholders
 * before storing anything. executePreparedQuery pairs the positional arguments with the declared
 * names and parses the stored query text again. It then swaps the placeholders through bind, adds
 * the anonymous user's ACL conditions and returns refs that carry only _version. After close
 * removes an id, executePreparedQuery throws QueryDisposed and getQuery throws a
 * CompletionException.
 */
package info.quavilor.mongo;

import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;

import info.quavilor.common.error.QueryDisposed;
import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.pluggable.types.DbQuery;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/**
 * Keeps prepared queries in memory under a generated id and runs them as MongoQuery runs ad-hoc
 * queries, each {"$param": "name"} of the query replaced by the value of that parameter. The
 * query endpoints carry no user, so results are filtered by the ACLs of the anonymous user.
 */
public class MongoPreparedQuery implements PreparedQuerys {

    /**
     * Only a document whose single key is this one counts as a placeholder.
     */
    private static final String PARAM = "$param";

    private final OMongo omongo;
    /**
     * A ConcurrentHashMap, so puts, removes and lookups need no outside lock.
     */
    private final Map<String, DbQuery> queries = new ConcurrentHashMap<>();

    @Inject
    public MongoPreparedQuery(OMongo omongo) {
        this.omongo = omongo;
    }

    /**
     * The bucket, the parameter types and the query are checked first; failures are thrown as a
     * CompletionException holding the RestException.
     */
    @Override
    public String prepareQuery(DbQuery query) {
        try {
            // These lookups serve only as checks: their results are discarded, and a RestException
            // they throw stops the query from being stored.
            omongo.getSchema().getClass(query.getBucket());
            for (Bucket type : query.getParameters().values()) {
                omongo.getSchema().get(type);
            }
            // Binding against an empty value map only checks that each placeholder names a
            // declared parameter; the bound document is thrown away.
            bind(MongoQuery.parseQueryArg(query.getQuery(), false), query.getParameters().keySet(), new HashMap<>());
        } catch (RestException e) {
            throw new CompletionException(e);
        }
        String id = UUID.randomUUID().toString();
        queries.put(id, query);
        return id;
    }

    /**
     * The parameters come in the order of getParameters.
     */
    @Override
    public List<ObjectRef> executePreparedQuery(String queryId, int offset, int limit, Object... params) throws QueryDisposed {
        DbQuery query = queries.get(queryId);
        if (query == null) {
            throw new QueryDisposed(queryId);
        }
        // Arguments are paired with the names in the key order of getParameters; for example,
        // declared {"min", "name"} called with (5, "a") gives min=5 and name="a". Too few
        // arguments throws ArrayIndexOutOfBoundsException, and extra ones are ignored.
        Map<String, Object> values = new HashMap<>();
        int i = 0;
        for (String name : query.getParameters().keySet()) {
            values.put(name, params[i++]);
        }
        try {
            // The query text is parsed again on every run because bind rewrites the parsed tree in
            // place; reusing one tree would carry values over between executions.
            Document filter = (Document) bind(MongoQuery.parseQueryArg(query.getQuery(), false), values.keySet(), values);
            filter = MongoQuery.ensureAcls(filter, UserInfo.ANONYMOUS);
            FindIterable<ObjectRef> cursor = omongo.getCollection(query.getBucket()).find(filter, ObjectRef.class)
                    .projection(new Document("_version", 1));
            // An offset of 0 or less skips nothing, and a limit of -1 leaves the cursor without a
            // limit.
            if (offset > 0)
                cursor.skip(offset);
            if (limit > -1)
                cursor.limit(limit);
            return cursor.into(new ArrayList<>());
        } catch (QueryNotSupported | BadRequest e) {
            throw new CompletionException(e);
        } catch (MongoException e) {
            throw new CompletionException(new QueryNotSupported(e.getMessage()));
        }
    }

    /**
     * Answers the value with each {"$param": name} in it replaced by the parameter's value; a name
     * that is not declared is rejected.
     */
    private static Object bind(Object value, Set<String> names, Map<String, Object> values) throws BadRequest {
        // String.valueOf accepts non-string names, so {"$param": 1} looks up "1"; a document with
        // more keys is walked like any other document.
        if (value instanceof Document && ((Document) value).size() == 1 && ((Document) value).containsKey(PARAM)) {
            String name = String.valueOf(((Document) value).get(PARAM));
            if (!names.contains(name)) {
                throw new BadRequest("The parameter " + name + " is not declared.");
            }
            // A declared name without a value binds to null, which is what happens during
            // prepareQuery.
            return values.get(name);
        } else if (value instanceof Document) {
            for (Map.Entry<String, Object> entry : ((Document) value).entrySet()) {
                // Values are replaced in place through the entries and the ListIterator, so the
                // tree passed in is itself changed.
                entry.setValue(bind(entry.getValue(), names, values));
            }
        } else if (value instanceof List) {
            ListIterator<Object> elements = ((List<Object>) value).listIterator();
            while (elements.hasNext()) {
                elements.set(bind(elements.next(), names, values));
            }
        }
        return value;
    }

    @Override
    public boolean isClosed(String queryId) {
        // Also true for ids that were never issued.
        return !queries.containsKey(queryId);
    }

    @Override
    public Map<String, Bucket> getParameters(String queryId) {
        return getQuery(queryId).getParameters();
    }

    @Override
    public DbQuery getQuery(String queryId) {
        DbQuery query = queries.get(queryId);
        if (query == null) {
            // Unlike executePreparedQuery, which throws QueryDisposed directly, this method wraps
            // it in a CompletionException.
            throw new CompletionException(new QueryDisposed(queryId));
        }
        return query;
    }

    @Override
    public void close(String queryId) {
        // Removing an unknown id does nothing.
        queries.remove(queryId);
    }

    @Override
    public List<String> listPreparedQueries() {
        // Returns a copy, so later prepares or closes do not change the list.
        return new ArrayList<>(queries.keySet());
    }
}
