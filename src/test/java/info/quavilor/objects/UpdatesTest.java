/*
 * Drives the object update operators over HTTP against the Account class, which is defined once
 * for both tests. It covers whole-object updates with several operators and a version
 * precondition, single-field updates addressed by a path ending in the field name, and a
 * conditional update over every object a query matches. Each test creates its own objects with
 * fixed ids and checks the effects by reloading them through GET. The refusal test also confirms
 * that no rejected request changed the stored balance or version.
 */
package info.quavilor.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Partial updates of an object and of one field, and the conditional update over a query.
 */
class UpdatesTest extends ObjectsApi {

    /**
     * Runs once before any test, so both tests share one schema. The four fields give the
     * operators below a string, an integer, a list of strings and a map from strings to integers
     * to work on.
     */
    @BeforeAll
    static void schema() throws Exception {
        defineClass("Account", "'owner':{'type':'/db/String'},'balance':{'type':'/db/Integer'},"
                + "'tags':{'type':'/db/List[/db/String]'},'limits':{'type':'/db/Map[/db/String,/db/Integer]'}");
    }

    /**
     * Reads back the stored state of one object, so effects are checked after each update rather
     * than taken from the update's own response.
     */
    private static JsonObject load(String path) throws Exception {
        return json(send("GET", path, null)).getAsJsonObject();
    }

    @Test
    void objectsAndFieldsArePartiallyUpdated() throws Exception {
        // x starts at version 1 with balance 10 and one tag; y and z get no tags, which the checks
        // after the conditional update rely on.
        send("POST", "/db/Account", "{'id':'/db/Account/x','owner':'Xu','balance':10,'tags':['a']}");
        send("POST", "/db/Account", "{'id':'/db/Account/y','owner':'Yi','balance':5}");
        send("POST", "/db/Account", "{'id':'/db/Account/z','owner':'Zoe','balance':50}");

        // The If-Match value is the version x has after creation. Traced: balance 10 + 5 = 15,
        // tags ['a'] plus pushed ['b'], owner replaced, version raised from 1 to 2.
        HttpResponse<String> updated = send("POST", "/db/Account/x", "{'$inc':{'balance':5},'$push':{'tags':['b']},'$set':{'owner':'Xi'}}",
                "If-Match", "\"1\"");
        assertEquals(200, updated.statusCode(), updated.body());
        JsonObject x = json(updated).getAsJsonObject();
        // Compares only these four fields, so any other properties in the response do not affect
        // the check.
        assertEquals(json("{'owner':'Xi','balance':15,'tags':['a','b'],'version':2}"), subset(x, "owner", "balance", "tags", "version"));

        // A field path takes the operator with a bare value instead of a field map: y's balance 5
        // times 3 gives 15. With no If-Match header the update applies whatever the version.
        HttpResponse<String> field = send("POST", "/db/Account/y/balance", "{'$mul':3}");
        assertEquals(200, field.statusCode(), field.body());
        assertEquals(15, load("/db/Account/y").get("balance").getAsInt());

        // a map key with a dot is stored encoded, and removed under that encoding
        send("POST", "/db/Account", "{'id':'/db/Account/m','limits':{'a.b':1,'c':2}}");
        assertEquals(200, send("POST", "/db/Account/m", "{'$remove':{'limits':'a.b'}}").statusCode());
        assertEquals(json("{'c':2}"), load("/db/Account/m").get("limits"));

        // Matches x (15) and y (15) but not z (50). The owner condition leaves out w, which the
        // other test creates with owner Wu and balance 2, so that object cannot raise the count
        // whichever test runs first.
        HttpResponse<String> conditional = send("POST", "/db/Account/update?q=" + q("{'balance':{'$lt':20},'owner':{'$ne':'Wu'}}"), "{'$set':{'tags':['low']}}");
        assertEquals(json("{'updatedObjects':2}"), json(conditional));
        assertEquals(json("['low']"), load("/db/Account/y").get("tags"));
        assertEquals(json("['low']"), load("/db/Account/x").get("tags"));
        // z was not matched, so it still has no tags and stays at version 1.
        assertEquals(false, load("/db/Account/z").has("tags"));
        assertEquals(1, load("/db/Account/z").get("version").getAsInt());
    }

    /**
     * Copies the named properties into a new object so equality checks ignore the rest. A name the
     * source lacks is stored as a JSON null, so the comparison fails instead of throwing.
     */
    private static JsonObject subset(JsonObject object, String... names) {
        JsonObject subset = new JsonObject();
        for (String name : names) {
            subset.add(name, object.get(name));
        }
        return subset;
    }

    @Test
    void wrongUpdatesAreRefused() throws Exception {
        // After these two calls w is at version 2 with balance 2; every request below must be
        // refused, which the final check confirms.
        send("POST", "/db/Account", "{'id':'/db/Account/w','owner':'Wu','balance':1}");
        send("POST", "/db/Account/w", "{'$inc':{'balance':1}}");

        // Version 1 is stale by now, so the precondition fails on both the object path and the
        // field path.
        assertEquals(412, send("POST", "/db/Account/w", "{'$inc':{'balance':1}}", "If-Match", "\"1\"").statusCode());
        assertEquals(412, send("POST", "/db/Account/w/balance", "{'$inc':1}", "If-Match", "\"1\"").statusCode());
        // Each of these is a 400: a numeric operator on a string field, an unknown field, two
        // operators on a field path, a field map on a field path, and a field path naming no
        // field.
        assertEquals(400, send("POST", "/db/Account/w", "{'$inc':{'owner':1}}").statusCode());
        assertEquals(400, send("POST", "/db/Account/w", "{'$set':{'color':'red'}}").statusCode());
        assertEquals(400, send("POST", "/db/Account/w/balance", "{'$inc':1,'$set':2}").statusCode());
        assertEquals(400, send("POST", "/db/Account/w/owner", "{'$inc':{'balance':1}}").statusCode());
        assertEquals(400, send("POST", "/db/Account/w/color", "{'$set':'red'}").statusCode());
        // An absent object gives 404; the update does not create it.
        assertEquals(404, send("POST", "/db/Account/nobody", "{'$inc':{'balance':1}}").statusCode());
        assertEquals(json("{'balance':2,'version':2}"), subset(load("/db/Account/w"), "balance", "version"));
    }
}
