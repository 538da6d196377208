/*
 * Runs ad-hoc queries over four cities by GET with q and by POST with the query as body. It checks
 * filtering, sort, paging, reference-only results and counts. The status codes for malformed or
 * unsupported queries are checked as well. names() reduces each eager result to its city names in
 * order.
 */
package info.quavilor.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ad-hoc queries by GET and POST with q, sort, start and count, and counts.
 */
class QueriesTest extends ObjectsApi {

    @BeforeAll
    static void objects() throws Exception {
        defineClass("City", "'name':{'type':'/db/String'},'size':{'type':'/db/Integer'}");
        // Sizes: Aden 3, Bern 1, Cali 4, Doha 2.
        for (String city : new String[] {"'a','name':'Aden','size':3", "'b','name':'Bern','size':1",
                "'c','name':'Cali','size':4", "'d','name':'Doha','size':2"}) {
            // "'a','name':'Aden','size':3" becomes "{'id':'/db/City/a','name':'Aden','size':3}".
            send("POST", "/db/City", "{'id':" + city.replaceFirst("'(\\w)'", "'/db/City/$1'") + "}");
        }
    }

    private static List<String> names(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        List<String> names = new ArrayList<>();
        for (JsonElement object : json(response).getAsJsonArray()) {
            names.add(object.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    @Test
    void queriesFilterSortAndPage() throws Exception {
        String bigger = q("{'size':{'$gt':1}}");
        // size > 1 keeps Aden, Cali and Doha. Sorting descending by size gives Cali (4), Aden (3),
        // Doha (2).
        assertEquals(List.of("Cali", "Aden", "Doha"), names(send("GET", "/db/City/query?q=" + bigger + "&sort=" + q("{'size':-1}"), null)));
        // start=1 skips Cali, and count=2 keeps the rest.
        assertEquals(List.of("Aden", "Doha"), names(send("GET", "/db/City/query?q=" + bigger + "&sort=" + q("{'size':-1}") + "&start=1&count=2", null)));
        // Rome matches nothing. Sorting ascending gives Bern (1), then Doha (2).
        assertEquals(List.of("Bern", "Doha"), names(send("POST", "/db/City/query?sort=" + q("{'size':1}") + "&count=2",
                "{'name':{'$in':['Bern','Doha','Rome']}}")));
        // eager=false returns only id and version instead of whole objects.
        JsonArray refs = json(send("GET", "/db/City/query?eager=false&q=" + q("{'name':'Cali'}"), null)).getAsJsonArray();
        assertEquals(json("[{'id':'/db/City/c','version':1}]"), refs);

        assertEquals(json("{'count':3}"), json(send("GET", "/db/City/count?q=" + bigger, null)));
        assertEquals(json("{'count':4}"), json(send("GET", "/db/City/count", null)));
        assertEquals(json("{'count':1}"), json(send("POST", "/db/City/count", "{'size':{'$lte':1}}")));
    }

    @Test
    void metadataKeysAreQueriedAsStored() throws Exception {
        assertEquals(List.of("Bern"), names(send("GET", "/db/City/query?q=" + q("{'id':'/db/City/b'}"), null)));
        // No city has version 7, so only the id branch of the $or matches.
        assertEquals(List.of("Aden"), names(send("GET", "/db/City/query?q=" + q("{'$or':[{'id':'/db/City/a'},{'version':7}]}"), null)));
    }

    @Test
    void unsupportedQueriesAreRefused() throws Exception {
        // A malformed body gives 400, but the same text in q gives 468.
        assertEquals(400, send("POST", "/db/City/query", "{'size':").statusCode());
        assertEquals(468, send("GET", "/db/City/query?q=" + q("{'size':"), null).statusCode());
        assertEquals(468, send("GET", "/db/City/query?q=" + q("{}") + "&sort=" + q("{'size':"), null).statusCode());
        assertEquals(468, send("GET", "/db/City/query?q=" + q("{'$where':'true'}"), null).statusCode());
        // Count rejects $regex with $options the same way query does.
        assertEquals(468, send("GET", "/db/City/count?q=" + q("{'name':{'$regex':'^a','$options':'i'}}"), null).statusCode());
    }
}
