/*
 * Runs against the shared server and logs in as root once. Each test registers fresh users with
 * random names through user() and makes a bucket with a random suffix, so repeated runs don't
 * collide. The first test gives a bucket an ACL that allows only a role's id and checks that a
 * user outside the role and an anonymous caller are refused 466 for every operation while a member
 * with a fresh login is allowed. The second gives one object its own read and write lists and
 * checks that reads, queries, replaces and deletes follow the stored list.
 */
package info.quavilor.users;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bucket and object ACLs through the running server: a user without the right is refused, a role
 * grants it, and an object's own ACL limits who may read and write it.
 */
class AclEnforcementTest {
    private static TestServer server;
    private static String root;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.shared();
        root = server.loginRoot();
    }

    /**
     * Same parsing as SchemaTest.json: the whole body as a JSON object.
     */
    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Registers a user (verification is off) and answers its id and token.
     */
    static String[] user() throws Exception {
        // A random name keeps users apart across tests and runs on the shared server.
        String name = "acl-" + UUID.randomUUID();
        HttpResponse<String> response = server.send("POST", "/db/User/register",
                "{\"user\":{\"username\":\"" + name + "\"},\"password\":\"pw\",\"login\":true}");
        assertEquals(200, response.statusCode(), response.body());
        // The token comes from the response header and gets the "BAT " prefix the Authorization
        // header expects.
        return new String[] {json(response).get("id").getAsString(),
                "BAT " + response.headers().firstValue(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).orElseThrow()};
    }

    static HttpResponse<String> as(String token, String method, String path, String body) throws Exception {
        return server.send(method, path, body, "Authorization", token);
    }

    @Test
    void bucketAclRefusesUntilARoleGrants() throws Exception {
        String[] member = user();
        String[] other = user();
        // Root creates a role that holds only the member's id.
        HttpResponse<String> role = as(root, "POST", "/db/Role",
                "{\"name\":\"editors\",\"users\":[\"" + member[0] + "\"]}");
        assertEquals(201, role.statusCode(), role.body());
        String roleId = json(role).get("id").getAsString();
        String bucket = "Note" + UUID.randomUUID().toString().substring(0, 8);
        // Maps the role's id to allow; the same map is given for all five operations.
        String allowRole = "{\"" + roleId + "\":\"allow\"}";
        String acl = "{\"load\":" + allowRole + ",\"insert\":" + allowRole + ",\"update\":" + allowRole
                + ",\"delete\":" + allowRole + ",\"query\":" + allowRole + "}";
        HttpResponse<String> schema = as(root, "PUT", "/schema/" + bucket, "{\"class\":\"/db/" + bucket
                + "\",\"acl\":" + acl + ",\"fields\":{\"text\":{\"name\":\"text\",\"type\":\"/db/String\"}}}");
        assertEquals(200, schema.statusCode(), schema.body());

        // the member logs in again so that the token carries the role
        String editor = server.login(json(as(member[1], "GET", "/db/User/me", null)).get("username").getAsString(), "pw");
        HttpResponse<String> inserted = as(editor, "POST", "/db/" + bucket, "{\"text\":\"a\"}");
        assertEquals(201, inserted.statusCode(), inserted.body());
        JsonObject note = json(inserted);
        String path = note.get("id").getAsString();
        // The key is the part of the id after its last slash.
        String key = path.substring(path.lastIndexOf('/') + 1);

        String stranger = other[1];
        assertEquals(466, as(stranger, "POST", "/db/" + bucket, "{\"text\":\"b\"}").statusCode());
        assertEquals(466, as(stranger, "GET", "/db/" + bucket + "/" + key, null).statusCode());
        // Changing the text makes the stranger's PUT a real replace.
        note.addProperty("text", "c");
        assertEquals(466, as(stranger, "PUT", "/db/" + bucket + "/" + key, note.toString()).statusCode());
        assertEquals(466, as(stranger, "GET", "/db/" + bucket + "/query?q=%7B%7D", null).statusCode());
        assertEquals(466, as(stranger, "DELETE", "/db/" + bucket + "/" + key, null).statusCode());
        assertEquals(466, server.send("GET", "/db/" + bucket + "/" + key, null).statusCode(), "anonymous");

        assertEquals(200, as(editor, "GET", "/db/" + bucket + "/" + key, null).statusCode());
        HttpResponse<String> replaced = as(editor, "PUT", "/db/" + bucket + "/" + key, note.toString());
        assertEquals(200, replaced.statusCode(), replaced.body());
        HttpResponse<String> query = as(editor, "GET", "/db/" + bucket + "/query?q=%7B%7D", null);
        assertEquals(200, query.statusCode(), query.body());
        // The empty query {} returns exactly the one note inserted.
        assertEquals(1, JsonParser.parseString(query.body()).getAsJsonArray().size());
        assertEquals(204, as(editor, "DELETE", "/db/" + bucket + "/" + key, null).statusCode());
    }

    @Test
    void objectAclLimitsReadAndWrite() throws Exception {
        String[] owner = user();
        String[] reader = user();
        String[] stranger = user();
        String bucket = "Memo" + UUID.randomUUID().toString().substring(0, 8);
        HttpResponse<String> schema = as(root, "PUT", "/schema/" + bucket, "{\"class\":\"/db/" + bucket
                + "\",\"fields\":{\"text\":{\"name\":\"text\",\"type\":\"/db/String\"}}}");
        assertEquals(200, schema.statusCode(), schema.body());

        // Owner and reader may read, only the owner may write.
        String acl = "{\"read\":{\"" + owner[0] + "\":\"allow\",\"" + reader[0] + "\":\"allow\"},"
                + "\"write\":{\"" + owner[0] + "\":\"allow\"}}";
        HttpResponse<String> inserted = as(owner[1], "POST", "/db/" + bucket, "{\"text\":\"a\",\"acl\":" + acl + "}");
        assertEquals(201, inserted.statusCode(), inserted.body());
        JsonObject memo = json(inserted);
        // Rebuilds the object path from the key after the "/db/<bucket>/" prefix of the id.
        String path = "/db/" + bucket + "/" + memo.get("id").getAsString().substring(("/db/" + bucket + "/").length());

        assertEquals(200, as(reader[1], "GET", path, null).statusCode());
        assertEquals(404, as(stranger[1], "GET", path, null).statusCode(), "an unreadable object is hidden");
        // A query doesn't refuse the stranger; it leaves out the objects they may not read, so the
        // result is empty.
        HttpResponse<String> query = as(stranger[1], "GET", "/db/" + bucket + "/query?q=%7B%7D", null);
        assertEquals(0, JsonParser.parseString(query.body()).getAsJsonArray().size(), query.body());
        assertEquals(1, JsonParser.parseString(as(reader[1], "GET", "/db/" + bucket + "/query?q=%7B%7D", null).body())
                .getAsJsonArray().size());

        memo.addProperty("text", "b");
        // The reader sends the ACL as stored, which doesn't list them as writer, and gets 462.
        assertEquals(462, as(reader[1], "PUT", path, memo.toString()).statusCode(), "an ACL without the writer");
        // A deep copy keeps memo's ACL unchanged for the owner's replace below.
        JsonObject widened = memo.deepCopy();
        widened.getAsJsonObject("acl").getAsJsonObject("write").addProperty(reader[0], "allow");
        assertEquals(466, as(reader[1], "PUT", path, widened.toString()).statusCode(), "the stored ACL decides");
        String version = "\"" + memo.get("version").getAsString() + "\"";
        // A delete that names the version with If-Match is refused with 466.
        assertEquals(466, server.send("DELETE", path, null, "Authorization", reader[1], "If-Match", version).statusCode());
        assertEquals(204, as(reader[1], "DELETE", path, null).statusCode(), "an unversioned delete ignores a miss");
        assertEquals(200, as(owner[1], "GET", path, null).statusCode(), "but deletes nothing");
        // The owner replaces with text "b" and the stored ACL; memo still carries the version from
        // the insert, since nothing changed the object in between.
        assertEquals(200, as(owner[1], "PUT", path, memo.toString()).statusCode());
        assertEquals(204, as(owner[1], "DELETE", path, null).statusCode());
    }
}
