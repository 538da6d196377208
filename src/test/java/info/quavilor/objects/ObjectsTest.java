/*
 * Exercises the object lifecycle under /db through ObjectsApi.send. Each test works on its own
 * bucket, created once in schema(), so no test sees another's objects. Versions start at 1 and
 * rise by one per write. The ETag is the quoted version, and If-Match and If-None-Match are
 * compared against it.
 */
package info.quavilor.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Objects: insert, load, replace, delete, list ids, export, import and truncate through /db.
 */
class ObjectsTest extends ObjectsApi {

    @BeforeAll
    static void schema() throws Exception {
        // Every class must exist before any test inserts into it.
        defineClass("Book", "'title':{'type':'/db/String'},'pages':{'type':'/db/Integer'}");
        defineClass("Draft", "'title':{'type':'/db/String'}");
        defineClass("Shelf", "'label':{'type':'/db/String'}");
    }

    @Test
    void objectsLiveThroughInsertLoadReplaceAndDelete() throws Exception {
        HttpResponse<String> inserted = send("POST", "/db/Book", "{'title':'Emma','pages':400}");
        assertEquals(201, inserted.statusCode());
        JsonObject emma = json(inserted).getAsJsonObject();
        // A server-assigned id is the object's path, and Location repeats it.
        String path = emma.get("id").getAsString();
        assertEquals(path, inserted.headers().firstValue("Location").get());
        assertEquals(1, emma.get("version").getAsInt());
        // A client-chosen id is kept, so later calls can address /db/Book/dune.
        assertEquals(201, send("POST", "/db/Book", "{'id':'/db/Book/dune','title':'Dune','pages':600}").statusCode());

        HttpResponse<String> loaded = send("GET", "/db/Book/dune", null);
        assertEquals(200, loaded.statusCode());
        assertEquals("\"1\"", loaded.headers().firstValue("ETag").get());
        assertEquals("Dune", json(loaded).getAsJsonObject().get("title").getAsString());
        // A matching If-None-Match returns 304 without a body.
        assertEquals(304, send("GET", "/db/Book/dune", null, "If-None-Match", "\"1\"").statusCode());

        HttpResponse<String> replaced = send("PUT", "/db/Book/dune", "{'id':'/db/Book/dune','title':'Dune I','pages':612}",
                "If-Match", "\"1\"");
        assertEquals(200, replaced.statusCode());
        assertEquals(2, json(replaced).getAsJsonObject().get("version").getAsInt());
        // The replacement raised the version to 2, so "1" no longer matches and the body comes
        // back.
        HttpResponse<String> reloaded = send("GET", "/db/Book/dune", null, "If-None-Match", "\"1\"");
        assertEquals(200, reloaded.statusCode());
        assertEquals(612, json(reloaded).getAsJsonObject().get("pages").getAsInt());

        // The delete needs the current version, "2".
        assertEquals(204, send("DELETE", "/db/Book/dune", null, "If-Match", "\"2\"").statusCode());
        assertEquals(404, send("GET", "/db/Book/dune", null).statusCode());
        // Only Emma remains, which holds only because no other test writes to Book.
        assertEquals(json("['" + path + "']"), json(send("GET", "/db/Book/ids", null)));
    }

    @Test
    void staleVersionsAreRefused() throws Exception {
        send("POST", "/db/Draft", "{'id':'/db/Draft/kim','title':'Kim'}");
        // "*" matches any version, so kim is now at version 2.
        send("PUT", "/db/Draft/kim", "{'id':'/db/Draft/kim','title':'Kim!'}", "If-Match", "*");

        // Both PUT and DELETE with the stale version 1 are refused with 412.
        assertEquals(412, send("PUT", "/db/Draft/kim", "{'id':'/db/Draft/kim','title':'Old'}", "If-Match", "\"1\"").statusCode());
        assertEquals(412, send("DELETE", "/db/Draft/kim", null, "If-Match", "\"1\"").statusCode());
        // A body id that differs from the path is refused with 400.
        assertEquals(400, send("PUT", "/db/Draft/kim", "{'id':'/db/Draft/other','title':'X'}", "If-Match", "*").statusCode());
        JsonObject kim = json(send("GET", "/db/Draft/kim", null)).getAsJsonObject();
        assertEquals("Kim!", kim.get("title").getAsString());
        // None of the refused requests changed kim.
        assertEquals(2, kim.get("version").getAsInt());
    }

    @Test
    void bucketsExportTruncateAndImport() throws Exception {
        send("POST", "/db/Shelf", "{'id':'/db/Shelf/a','label':'A'}");
        send("POST", "/db/Shelf", "{'id':'/db/Shelf/b','label':'B'}");
        // Shelf b is now at version 2 and is exported that way.
        send("PUT", "/db/Shelf/b", "{'id':'/db/Shelf/b','label':'B2'}", "If-Match", "*");
        String exported = send("GET", "/db/Shelf", null).body();
        assertEquals(2, json(exported).getAsJsonArray().size());

        // Deleting the bucket path empties it but leaves the class in place.
        assertEquals(200, send("DELETE", "/db/Shelf", null).statusCode());
        assertEquals(json("{'count':0}"), json(send("GET", "/db/Shelf/count", null)));

        assertEquals(204, send("PUT", "/db/Shelf", exported).statusCode());
        JsonArray imported = json(send("GET", "/db/Shelf", null)).getAsJsonArray();
        assertEquals(json(exported).getAsJsonArray().size(), imported.size());
        // Whole objects are compared, so the import must keep every exported field, b's version 2
        // included.
        for (int i = 0; i < imported.size(); i++) {
            assertEquals(true, json(exported).getAsJsonArray().contains(imported.get(i)), imported.get(i).toString());
        }

        // a value of the wrong type stops the import
        assertEquals(400, send("PUT", "/db/Shelf", "[{'id':'/db/Shelf/c','label':7}]").statusCode());
        assertEquals(404, send("GET", "/db/Shelf/c", null).statusCode());
    }
}
