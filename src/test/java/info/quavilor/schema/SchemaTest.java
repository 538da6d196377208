/*
 * Runs against the shared server, creating classes with root's token through POST or PUT on
 * /schema and reading them back anonymously. One test creates, extends with an addField update,
 * replaces and deletes a single class; another replaces the whole schema with an array and checks
 * refusals. The last checks that inserts, full replacements and partial updates of objects are
 * refused when a value doesn't match its field's type, and that a refused write leaves the stored
 * object as it was. Each test uses its own class names because the server is shared.
 */
package info.quavilor.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Schema through the server: whole schema and per bucket, and objects checked by their class.
 */
class SchemaTest {
    /**
     * A class with a string, an integer and a date field; the Member test reuses it with every
     * "Person" swapped for "Member", which here touches only the class name.
     */
    private static final String PERSON = "{\"class\":\"/db/Person\",\"fields\":{"
            + "\"name\":{\"type\":\"/db/String\"},\"age\":{\"type\":\"/db/Integer\"},\"born\":{\"type\":\"/db/Date\"}}}";

    /**
     * Parses the whole body as a JSON object and throws if it is not one; CodeTest uses it too.
     */
    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void schemaOfABucket() throws Exception {
        TestServer s = TestServer.shared();
        String root = s.loginRoot();

        assertEquals(200, s.send("POST", "/schema", PERSON, "Authorization", root).statusCode());
        JsonObject person = json(s.send("GET", "/schema/Person", null));
        // The class was posted without a superClass, so the server fills in /db/Object.
        assertEquals("/db/Object", person.get("superClass").getAsString());
        assertEquals("/db/Integer", person.getAsJsonObject("fields").getAsJsonObject("age").get("type").getAsString());

        // The update names the same bucket as the URL; a list field gives its element type in
        // brackets.
        HttpResponse<String> update = s.send("POST", "/schema/Person", "{\"operation\":\"addField\",\"bucket\":\"/db/Person\","
                + "\"field\":{\"name\":\"tags\",\"type\":\"/db/List[/db/String]\"}}", "Authorization", root);
        assertEquals(200, update.statusCode());
        // The response to the update is the changed class.
        assertTrue(json(update).getAsJsonObject("fields").has("tags"));

        // PUT replaces the class: fields left out of the new body, such as age, are gone.
        HttpResponse<String> replaced = s.send("PUT", "/schema/Person",
                "{\"class\":\"/db/Person\",\"fields\":{\"name\":{\"type\":\"/db/String\"}}}", "Authorization", root);
        assertEquals(200, replaced.statusCode());
        assertFalse(json(replaced).getAsJsonObject("fields").has("age"));

        assertEquals(204, s.send("DELETE", "/schema/Person", null, "Authorization", root).statusCode());
        // After the delete, reading the class answers 461.
        assertEquals(461, s.send("GET", "/schema/Person", null).statusCode());
    }

    @Test
    void wholeSchema() throws Exception {
        TestServer s = TestServer.shared();
        String root = s.loginRoot();
        String pets = "[{\"class\":\"/db/Pet\",\"fields\":{\"name\":{\"type\":\"/db/String\"}}},"
                + "{\"class\":\"/db/Owner\",\"fields\":{\"pet\":{\"type\":\"/db/Pet\"}}}]";

        // PUT on /schema with an array replaces the whole schema; Owner's pet field refers to the
        // Pet class from the same array.
        assertEquals(200, s.send("PUT", "/schema", pets, "Authorization", root).statusCode());
        String schema = s.send("GET", "/schema", null).body();
        assertTrue(schema.contains("\"class\":\"/db/Pet\"") && schema.contains("\"type\":\"/db/Pet\""), schema);

        // The update names another bucket than the URL; an anonymous caller may not change the schema.
        assertEquals(400, s.send("POST", "/schema/Pet", "{\"operation\":\"deleteClass\",\"bucket\":\"/db/Owner\"}",
                "Authorization", root).statusCode());
        // Anonymous class creation is refused with 466.
        assertEquals(466, s.send("POST", "/schema", "{\"class\":\"/db/Nobody\"}").statusCode());
        // a built-in bucket that is no class keeps its reserved name
        assertEquals(469, s.send("POST", "/schema", "{\"class\":\"/db/speedKit.AssetCode\"}", "Authorization", root).statusCode());
    }

    @Test
    void objectsAreCheckedByTheirClass() throws Exception {
        TestServer s = TestServer.shared();
        String root = s.loginRoot();
        assertEquals(200, s.send("POST", "/schema", PERSON.replace("Person", "Member"), "Authorization", root).statusCode());

        HttpResponse<String> inserted = s.send("POST", "/db/Member",
                "{\"id\":\"/db/Member/m1\",\"name\":\"Ann\",\"age\":33,\"born\":\"1990-01-02\"}");
        assertEquals(201, inserted.statusCode(), inserted.body());
        // The date comes back in the same form it was sent in.
        assertEquals("1990-01-02", json(inserted).get("born").getAsString());

        // "old" is no integer, so the insert, the full replace and the partial update are each
        // answered 400.
        assertEquals(400, s.send("POST", "/db/Member", "{\"name\":\"Bob\",\"age\":\"old\"}").statusCode());
        assertEquals(400, s.send("PUT", "/db/Member/m1", "{\"id\":\"/db/Member/m1\",\"age\":\"old\"}").statusCode());
        HttpResponse<String> partial = s.send("POST", "/db/Member/m1", "{\"$set\":{\"age\":\"old\"}}");
        assertEquals(400, partial.statusCode());
        // The message names the expected type.
        assertTrue(partial.body().contains("no valid Integer"), partial.body());
        // None of the refused writes changed the stored age.
        assertEquals(33, json(s.send("GET", "/db/Member/m1", null)).get("age").getAsInt());
    }
}
