/*
 * Checks that a commit applies its whole write set at once, or nothing at all. Each test inserts
 * its own seats at version 1, begins a transaction with begin() and commits through its
 * "/committed" path. The read set is checked against the stored versions.
 */
package info.quavilor.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transactions begin, carry their writes into the commit and validate them there.
 */
class TransactionsTest extends ObjectsApi {

    @BeforeAll
    static void schema() throws Exception {
        defineClass("Seat", "'holder':{'type':'/db/String'},'price':{'type':'/db/Integer'}");
    }

    private static String begin() throws Exception {
        // The Location of a new transaction is the base of its "/committed" path. The body must
        // carry "bits".
        HttpResponse<String> begun = send("POST", "/transaction", null);
        assertEquals(201, begun.statusCode());
        assertTrue(json(begun).getAsJsonObject().has("bits"));
        return begun.headers().firstValue("Location").get();
    }

    private static JsonObject load(String path) throws Exception {
        return json(send("GET", path, null)).getAsJsonObject();
    }

    @Test
    void commitsApplyAllWritesAtOneVersion() throws Exception {
        send("POST", "/db/Seat", "{'id':'/db/Seat/1a','price':10}");
        send("POST", "/db/Seat", "{'id':'/db/Seat/1b','price':10}");
        send("POST", "/db/Seat", "{'id':'/db/Seat/1c','price':10}");
        String transaction = begin();

        // The read set covers 1c, and the writes replace 1a and create 2a without a version. 1b is
        // incremented in place and 1c is deleted.
        HttpResponse<String> committed = send("PUT", transaction + "/committed", "{'readSet':[{'id':'/db/Seat/1c','version':1}],"
                + "'writeSet':[{'id':'/db/Seat/1a','version':1,'holder':'Ann','price':10},{'id':'/db/Seat/2a','price':20}],"
                + "'partialUpdates':[{'id':'/db/Seat/1b','version':1,'update':{'$inc':{'price':5}}}],"
                + "'deleteSet':[{'id':'/db/Seat/1c','version':1}]}");
        assertEquals(200, committed.statusCode(), committed.body());
        assertEquals(3, json(committed).getAsJsonArray().size());

        JsonObject a = load("/db/Seat/1a");
        assertEquals("Ann", a.get("holder").getAsString());
        // Every written object gets the same version number.
        assertEquals(a.get("version"), load("/db/Seat/2a").get("version"));
        assertEquals(a.get("version"), load("/db/Seat/1b").get("version"));
        // The $inc adds 5 to the price of 10.
        assertEquals(15, load("/db/Seat/1b").get("price").getAsInt());
        assertEquals(404, send("GET", "/db/Seat/1c", null).statusCode());
    }

    @Test
    void commitsConflictingWithNewerWritesAreAborted() throws Exception {
        send("POST", "/db/Seat", "{'id':'/db/Seat/9a','price':1}");
        send("POST", "/db/Seat", "{'id':'/db/Seat/9b','price':1}");
        String transaction = begin();
        // another client writes 9b after the transaction read it
        send("PUT", "/db/Seat/9b", "{'id':'/db/Seat/9b','holder':'Bo','price':1}", "If-Match", "\"1\"");

        HttpResponse<String> committed = send("PUT", transaction + "/committed", "{'readSet':[{'id':'/db/Seat/9b','version':1}],"
                + "'writeSet':[{'id':'/db/Seat/9a','version':1,'holder':'Cy','price':1}]}");
        // The stale read aborts the commit. 9a keeps version 1 and gets no holder.
        assertEquals(412, committed.statusCode(), committed.body());
        assertEquals(1, load("/db/Seat/9a").get("version").getAsInt());
        assertEquals(false, load("/db/Seat/9a").has("holder"));

        // the aborted commit left no locks behind
        HttpResponse<String> retried = send("PUT", begin() + "/committed", "{'readSet':[{'id':'/db/Seat/9b','version':2}],"
                + "'writeSet':[{'id':'/db/Seat/9a','version':1,'holder':'Cy','price':1}]}");
        assertEquals(200, retried.statusCode(), retried.body());
        assertEquals("Cy", load("/db/Seat/9a").get("holder").getAsString());
    }
}
