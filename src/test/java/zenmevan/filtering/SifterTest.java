/*
 * Each case feeds one insert of the fixed document to SiftJava and to SiftJS and expects both to
 * reach the same verdict. SiftJava reports a match as a non-null set of queries, while SiftJS
 * returns a map from update to its matching queries. A second test checks geo $nearSphere matching
 * against several registered queries and the rejection of an unknown operator.
 */
package zenmevan.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.quavilor.events.DBObject;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import zenmevan.filtering.mongodb.SiftJS;
import zenmevan.filtering.mongodb.fast.SiftJava;

/**
 * Decides Mongo-style queries with both sifters on the same documents: SiftJava (as EventStage
 * and the events engine use it) and SiftJS (sift.js on Nashorn).
 */
class SifterTest {
    /**
     * The coordinates follow the GeoJSON order, longitude first, which places the document near
     * 13.4° E, 52.5° N.
     */
    private static final String DOC = "{\"id\":\"/db/Todo/1\",\"name\":\"milk\",\"qty\":5,"
            + "\"tags\":[\"food\",\"cold\"],\"loc\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}";

    private static ServerStreamingQuery query(String q) {
        return ServerStreamingQuery.create().app("app").bucket("Todo").query(q).root(true)
                .operations(Operation.any).build();
    }

    private static ObjectUpdate insert(String json) {
        return new ObjectUpdate(Operation.insert, new DBObject("app", "Todo", "1", 1, json, null), true);
    }

    /**
     * With qty 5, "$not $gt 4" is false, "$gt 3, $lte 5" is true and "$lt 5" is false. A plain
     * value against the tags array matches any one element, while $all fails because "hot" is
     * missing.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"name\":\"milk\"}                                  | true",
            "{\"name\":\"bread\"}                                 | false",
            "{\"qty\":{\"$gt\":3,\"$lte\":5}}                     | true",
            "{\"qty\":{\"$lt\":5}}                                | false",
            "{\"name\":{\"$in\":[\"tea\",\"milk\"]}}              | true",
            "{\"$or\":[{\"qty\":1},{\"name\":\"milk\"}]}          | true",
            "{\"$and\":[{\"qty\":5},{\"name\":\"tea\"}]}          | false",
            "{\"qty\":{\"$not\":{\"$gt\":4}}}                     | false",
            "{\"name\":{\"$regex\":\"^mi\"}}                      | true",
            "{\"tags\":\"cold\"}                                  | true",
            "{\"tags\":{\"$all\":[\"food\",\"hot\"]}}             | false",
    })
    void bothSiftersDecideTheSame(String q, boolean expected) {
        ServerStreamingQuery query = query(q);
        ObjectUpdate change = insert(DOC);

        SiftJava java = new SiftJava(true, true);
        assertTrue(java.isSupported(query));
        assertTrue(java.add(query));
        assertEquals(expected, java.complexMatch(change) != null, "SiftJava " + q);

        SiftJS js = new SiftJS(new String[] {"id"});
        assertTrue(js.add(query));
        // SiftJS decides a batch of updates against a set of queries in one call. It may return
        // null when there is no match at all, hence the null check.
        Map<ObjectUpdate, Set<ServerStreamingQuery>> matches = js.complexMatch(List.of(change), Set.of(query));
        assertEquals(expected, matches != null && matches.containsKey(change), "SiftJS " + q);
    }

    @Test
    void geoNearAndUnsupportedQueries() {
        SiftJava java = new SiftJava(true, true);
        ServerStreamingQuery inBerlin = query(near(13.41, 52.52));
        ServerStreamingQuery inParis = query(near(2.35, 48.86));
        assertTrue(java.add(inBerlin));
        assertTrue(java.add(inParis));
        // The document lies about 0.02° of latitude and 0.01° of longitude from the Berlin point,
        // roughly 2.3 km, well inside the 10000 m limit. Paris is hundreds of kilometres away.
        assertEquals(Collections.singleton(inBerlin), java.complexMatch(insert(DOC)));
        // legacy centre with the maximum distance in radians as the array's third element
        ServerStreamingQuery legacy = query("{\"loc\":{\"$nearSphere\":{\"$nearSphere\":[13.41,52.52,0.01]}}}");
        // A maximum of 0.01 radians is about 64 km on a 6371 km Earth radius, so the document lies
        // inside the legacy query too.
        assertTrue(java.add(legacy));
        assertEquals(Set.of(inBerlin, legacy), java.complexMatch(insert(DOC)));

        ServerStreamingQuery unknown = query("{\"qty\":{\"$frobnicate\":1}}");
        assertFalse(java.isSupported(unknown));
        // A query with an operator SiftJava does not know is refused both when checked and when
        // added.
        assertFalse(java.add(unknown));
    }

    /**
     * $maxDistance is given in metres, as MongoDB reads it for a GeoJSON $geometry point, and the
     * coordinates go longitude first.
     */
    private static String near(double lng, double lat) {
        return "{\"loc\":{\"$nearSphere\":{\"$geometry\":{\"type\":\"Point\",\"coordinates\":["
                + lng + "," + lat + "]},\"$maxDistance\":10000}}}";
    }
}
