package info.quavilor.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.quavilor.launcher.TestServer;

import org.junit.jupiter.api.Test;

/**
 * Indexes through the server: list, create, drop one and drop all indexes of a bucket.
 */
class IndexTest {
    private static final String INDEX = "{\"keys\":[{\"title\":\"desc\"}],\"unique\":false,\"drop\":%b}";

    /**
     * The binding applies index changes after the 202 answer, so the listing is polled.
     */
    private static boolean listsTitleIndex(TestServer s, String root, boolean expected) throws Exception {
        for (int i = 0; i < 50; i++) {
            // A plain sort index gets the id as last key, in the direction of the key before it.
            boolean listed = s.send("GET", "/index/Book", null, "Authorization", root).body()
                    .contains("[{\"title\":\"desc\"},{\"id\":\"desc\"}]");
            if (listed == expected) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void createListAndDropIndexes() throws Exception {
        TestServer s = TestServer.shared();
        String root = s.loginRoot();
        s.send("POST", "/schema", "{\"class\":\"/db/Book\",\"fields\":{\"title\":{\"type\":\"/db/String\"}}}", "Authorization", root);

        assertEquals(202, s.send("POST", "/index/Book", String.format(INDEX, false), "Authorization", root).statusCode());
        assertTrue(listsTitleIndex(s, root, true));
        assertEquals(202, s.send("POST", "/index/Book", String.format(INDEX, true), "Authorization", root).statusCode());
        assertTrue(listsTitleIndex(s, root, false));

        s.send("POST", "/index/Book", String.format(INDEX, false), "Authorization", root);
        assertTrue(listsTitleIndex(s, root, true));
        assertEquals(202, s.send("DELETE", "/index/Book", null, "Authorization", root).statusCode());
        assertTrue(listsTitleIndex(s, root, false));
    }

    @Test
    void onlyAdminsOnKnownBuckets() throws Exception {
        TestServer s = TestServer.shared();
        assertEquals(461, s.send("GET", "/index/NoSuchBucket", null, "Authorization", s.loginRoot()).statusCode());
        assertEquals(466, s.send("GET", "/index/User", null).statusCode());
    }
}
