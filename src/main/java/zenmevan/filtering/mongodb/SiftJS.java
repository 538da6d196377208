/*
 * Matches object updates against registered streaming queries by handing the evaluation to
 * JavaScript run in a Nashorn engine. initialise must run first: it builds the per-bucket query
 * map and the flat query set, loads two matching scripts from the classpath, and passes the flat
 * set and the id field names to the script. add and remove keep the map and the set in step, and
 * add turns away queries whose text uses geo operators or a $ne comparison with null. complexMatch
 * narrows a batch of updates to inserts and updates in buckets that have queries, then passes them
 * to the script's multisift function.
 */
package zenmevan.filtering.mongodb;

import zenmevan.filtering.ComplexSifter;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiftJS implements ComplexSifter {
    private static final Logger LOG = LoggerFactory.getLogger(SiftJS.class);
    /**
     * Compiled on the first isBlacklisted call and reused after that.
     */
    private transient Pattern blacklist = null;

    private final String metaInfo_id = "id";

    /**
     * Default id field list, used when a constructor receives null idFieldNames.
     */
    private final String[] IDFieldNames = new String[]{metaInfo_id};

    protected  String[] idFieldNames;

    /**
     * Queries grouped by app-specific bucket. A bucket key exists only while its set is non-empty,
     * and complexMatch relies on this to skip updates cheaply.
     */
    private transient Map<String, Set<ServerStreamingQuery>> streamingQueryMap;
    /**
     * Holds every accepted query across all buckets. The same instance is bound into the script as
     * queries, so additions and removals here are visible to the JavaScript.
     */
    private transient Set<ServerStreamingQuery> streamingQueries;
    /**
     * Assigned by initialise after both scripts are loaded; null before that.
     */
    private Invocable JS;


    /**
     * With initialise false, initialise must be called before any other method, because the query
     * map and set are created there.
     */
    public SiftJS(String [] idFieldNames, boolean initialise) {
        if(idFieldNames != null)
            this.idFieldNames = idFieldNames;
        else
            this.idFieldNames = IDFieldNames;

        if(initialise)
            initialise();
    }
    public SiftJS(String [] idFieldNames) {
        this(idFieldNames, true);
    }

    public SiftJS(boolean initialise) {
        this( null, initialise);
    }


    public SiftJS() {
        this( true);
    }


    /**
     * Returns true only when setup succeeded. A failure leaves streamingQueries null and is only
     * logged, so callers must check the result. Calling it again replaces both collections and
     * drops every registered query. If no Nashorn engine is available, getEngineByName returns
     * null and the resulting runtime exception lands in the catch below.
     */
    @Override
    public boolean initialise() {
        try {
            streamingQueryMap = new HashMap<String, Set<ServerStreamingQuery>>(100_000);
            this.streamingQueries = new HashSet<ServerStreamingQuery>(100_000);

            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            Bindings engineScope = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            // Exposes the engine's global scope under the name window, so script code written
            // against a browser-style global object finds it.
            engineScope.put("window", engineScope);

            // Both scripts are evaluated into the same engine, sift.js first. They must define the
            // functions invoked later by name (pushIDFieldName, multisift), or those calls throw
            // NoSuchMethodException.
            load(engine, "/sift.js");
            load(engine, "/multisifter.eval.array.java.js");

            engine.put("queries", this.streamingQueries);
            engine.put("LOG", LOG);

            JS = (Invocable) engine;

            // Registers the id field names with the script one at a time, in array order.
            for (int i = 0; i < idFieldNames.length; i++)
                JS.invokeFunction("pushIDFieldName", idFieldNames[i]);
        } catch (IOException | ScriptException | NoSuchMethodException | RuntimeException e) {
            this.streamingQueries = null;
            LOG.error("Error on creating sift.JS sifter!", e);
            e.printStackTrace();
        } finally {
            return streamingQueries != null;
        }
    }

    /**
     * Reads the whole classpath resource one char at a time using the platform default charset,
     * then evaluates it into engine. A resource path that does not exist gives a null stream, and
     * the reader constructor then throws a runtime exception, which initialise catches.
     */
    private ScriptEngine load(ScriptEngine engine, String lib) throws IOException, ScriptException {
        StringBuilder sb = new StringBuilder();
        try (InputStream stream = SiftJS.class.getResourceAsStream(lib);
             InputStreamReader reader = new InputStreamReader(stream)) {
            int ch;
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
        }
        String script = sb.toString();

        engine.eval(script);
        return engine;
    }

    /**
     * Wraps the change in a one-element list and takes its entry from the batch result. The result
     * is null when nothing was evaluated or the script returned no entry for the change.
     */
    @Override
    public Set<ServerStreamingQuery> complexMatch(ObjectUpdate change, Collection<ServerStreamingQuery> queries) {
        Map<ObjectUpdate, Set<ServerStreamingQuery>> result = complexMatch(Arrays.asList(change), queries);
        return result == null ? null : result.get(change);
    }

    /**
     * Returns null rather than an empty map when no update qualifies or the script call fails.
     * Deletes and other operations never reach the script, and neither does an update whose bucket
     * has no registered queries. queries is passed through unchanged; when it is null, the warning
     * below also logs the whole registered set.
     */
    public Map<ObjectUpdate, Set<ServerStreamingQuery>> complexMatch(List<ObjectUpdate> objects, Collection<ServerStreamingQuery> queries) {
        final List<ObjectUpdate> potentialComplexMatches =
                objects
                        .stream()
                        .filter(o ->
                                ((o.getOperation() == Operation.insert || o.getOperation() == Operation.update)
                                        && streamingQueryMap.containsKey(o.getAppSpecificBucket()))
                        )
                        .collect(Collectors.toList());
        if (!potentialComplexMatches.isEmpty()) {
            try {
                // The cast is unchecked: the map's shape is whatever multisift returns.
                return (Map<ObjectUpdate, Set<ServerStreamingQuery>>)JS.invokeFunction("multisift", potentialComplexMatches, queries);
            } catch (ScriptException e) {
                LOG.warn("Something went wrong!" + System.lineSeparator() +
                        "\tqueries: \t" + queries + (queries == null ? " (" + streamingQueries + ")" : "") + System.lineSeparator() +
                        "\tupdates: \t" + potentialComplexMatches);
                e.printStackTrace();
                return null;
            } catch (NoSuchMethodException e) {
                LOG.warn("Should be impossible: Sifting function could not be found!");
                return null;
            } catch (Exception e) {
                // Failures while logging are swallowed, so the method still prints the original
                // trace and returns null.
                try {
                    LOG.warn("potentialComplexMatches:\t" + potentialComplexMatches);
                    LOG.warn("queries:\t" + streamingQueryMap.containsKey(potentialComplexMatches.get(0).getAppSpecificBucket()));
                } catch (Exception e2) {
                }
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    @Override
    public boolean add(ServerStreamingQuery query) {
        // Null query text counts as blacklisted. Rejected queries are stored nowhere, and add
        // returns false.
        if(isBlacklisted(query.getQuery())) return false;

        Set<ServerStreamingQuery> queries = streamingQueryMap.get(query.getAppSpecificBucket());
        if (queries == null) {
            queries = new HashSet<ServerStreamingQuery>(1000);
            streamingQueryMap.put(query.getAppSpecificBucket(), queries);
        }

        streamingQueries.add(query);
        // Returns false for a query already in its bucket. The flat set is also a Set, so adding
        // the same query again does not duplicate it.
        return queries.add(query);
    }

    private boolean isBlacklisted(String query) {
        if(query == null)
            return true;

        if(blacklist == null) {
            // Matches, anywhere in the text, a quoted key starting with $geo, or a "$ne" key whose
            // value is null with optional spaces around the colon. DOTALL lets .* cross line
            // breaks. For example, {"a": {"$ne" : null}} is rejected.
            blacklist = Pattern.compile(".*((\"\\$geo.*\")|(\"\\$ne\"\\s*:\\s*null)).*", Pattern.DOTALL);
        }

        if(blacklist.matcher(query).matches())
            return  true;

        return false;
    }

    /**
     * The query is removed from the flat set only when its bucket exists. An emptied bucket is
     * dropped, so complexMatch stops considering that bucket.
     */
    @Override
    public boolean remove(ServerStreamingQuery query) {
        boolean wasPresent = false;
        Set<ServerStreamingQuery> queries = streamingQueryMap.get(query.getAppSpecificBucket());
        if(queries != null) {
            wasPresent = queries.remove(query);
            streamingQueries.remove(query);
            if (queries.isEmpty())
                streamingQueryMap.remove(query.getAppSpecificBucket());
        }
        return wasPresent;
    }

    @Override
    public Map<String, Set<ServerStreamingQuery>> getQueries() {
        // Returns the live map itself, so callers see later changes, and any edits they make
        // affect matching.
        return streamingQueryMap;
    }

    @Override
    public void removeAllQueries() {
        this.streamingQueries.clear();
        this.streamingQueryMap.clear();
    }

    @Override
    public Collection<SimpleDBObject> getCurrentResult(ServerStreamingQuery query) {
        // This sifter keeps no results and always answers null.
        return null;
    }
}
