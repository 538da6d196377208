/*
 * Prepares queries over Player objects that reference Team objects. Each test checks how the
 * server lists a prepared query, serves its parts and runs it with typed URL parameters. objects()
 * inserts p1 (3 goals, red), p2 (9, red) and p3 (7, blue).
 */
package info.quavilor.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Prepared queries are prepared, listed, shown and run with parameters under /query.
 */
class PreparedQueriesTest extends ObjectsApi {

    @BeforeAll
    static void objects() throws Exception {
        defineClass("Team", "'name':{'type':'/db/String'}");
        defineClass("Player", "'name':{'type':'/db/String'},'goals':{'type':'/db/Integer'},'team':{'type':'/db/Team'}");
        send("POST", "/db/Team", "{'id':'/db/Team/red','name':'Red'}");
        send("POST", "/db/Team", "{'id':'/db/Team/blue','name':'Blue'}");
        send("POST", "/db/Player", "{'id':'/db/Player/p1','name':'Ada','goals':3,'team':'/db/Team/red'}");
        send("POST", "/db/Player", "{'id':'/db/Player/p2','name':'Bo','goals':9,'team':'/db/Team/red'}");
        send("POST", "/db/Player", "{'id':'/db/Player/p3','name':'Cy','goals':7,'team':'/db/Team/blue'}");
    }

    /**
     * Preparing must answer 201. The Location path is the handle used for every later request.
     */
    private static String prepare(String query) throws Exception {
        HttpResponse<String> prepared = send("POST", "/query", query);
        assertEquals(201, prepared.statusCode(), prepared.body());
        return prepared.headers().firstValue("Location").get();
    }

    @Test
    void preparedQueriesRunWithTheirParameters() throws Exception {
        // The query is a JSON string here. After send() swaps ' for ", each \\' becomes \" inside
        // that string.
        String query = "{'bucket':'/db/Player','query':'{\\'goals\\':{\\'$gte\\':{\\'$param\\':\\'min\\'}}}',"
                + "'parameters':{'min':'/db/Integer'}}";
        String path = prepare(query);
        // The id is the last path segment, for example "abc" from "/query/abc".
        String qid = path.substring(path.lastIndexOf('/') + 1);

        assertTrue(send("GET", "/query", null).body().contains("/query/" + qid));
        assertEquals(json("['" + path + "/parameters','" + path + "/source','" + path + "/result']"), json(send("GET", path, null)));
        assertEquals(json("{'min':'/db/Integer'}"), json(send("GET", path + "/parameters", null)));
        // The source comes back exactly as posted, with the query still a string.
        assertEquals(json(query), json(send("GET", path + "/source", null)));

        // min=5 keeps p2 (9) and p3 (7). With start=1 and count=1, p2 is skipped and only p3 is
        // left.
        assertEquals(json("['/db/Player/p2','/db/Player/p3']"), json(send("GET", path + "/result?min=5", null)));
        assertEquals(json("['/db/Player/p3']"), json(send("GET", path + "/result?min=5&start=1&count=1", null)));
    }

    @Test
    void classParametersAreReferences() throws Exception {
        // The query is an object here. The team parameter is typed by class, so its value is
        // passed as an object path.
        String path = prepare("{'bucket':'/db/Player','query':{'team':{'$param':'team'},'goals':{'$lt':{'$param':'max'}}},"
                + "'parameters':{'team':'/db/Team','max':'/db/Integer'}}");
        // Red players with fewer than 5 goals: p1 has 3, while p2's 9 is excluded.
        assertEquals(json("['/db/Player/p1']"), json(send("GET", path + "/result?team=/db/Team/red&max=5", null)));
    }

    @Test
    void wrongPreparedQueriesAreRefused() throws Exception {
        String path = prepare("{'bucket':'/db/Player','query':{'goals':{'$param':'n'}},'parameters':{'n':'/db/Integer'}}");
        // A missing or non-integer parameter gives 400.
        assertEquals(400, send("GET", path + "/result", null).statusCode());
        assertEquals(400, send("GET", path + "/result?n=many", null).statusCode());
        // An unknown query id gives 467, a missing parameters map 400, $where 468, and an unknown
        // bucket 461.
        assertEquals(467, send("GET", "/query/unknown/source", null).statusCode());
        assertEquals(400, send("POST", "/query", "{'bucket':'/db/Player','query':{'goals':{'$param':'n'}}}").statusCode());
        assertEquals(468, send("POST", "/query", "{'bucket':'/db/Player','query':{'$where':'1'}}").statusCode());
        assertEquals(461, send("POST", "/query", "{'bucket':'/db/Nothing','query':{}}").statusCode());
    }
}
