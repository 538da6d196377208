/*
 * Checks the value rules of the typesystem classes without a server: ObjectRef paths and tokens,
 * Bucket paths, Version header values, and how Permission, ObjectAcl and BucketAcl decide for a
 * UserInfo. The three constants are the shared fixtures: EDITORS is a role ref, ALICE is user 5
 * holding EDITORS and LOGGED_IN, and BOB is user 6 holding only LOGGED_IN.
 */
package info.quavilor.common.typesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules of refs, buckets, versions and ACL decisions.
 */
class TypesystemRulesTest {
    private static final ObjectRef EDITORS = ObjectRef.of(Bucket.ROLE, new ObjectId(7));
    private static final UserInfo ALICE = new UserInfo(new ObjectId(5), EDITORS.getId(), ObjectRef.LOGGED_IN.getId());
    private static final UserInfo BOB = new UserInfo(new ObjectId(6), ObjectRef.LOGGED_IN.getId());

    @Test
    void objectRefParsesItsPath() {
        ObjectRef ref = ObjectRef.parse("/db/logs.AppLog/a b");
        assertEquals(new Bucket("logs.AppLog", Bucket.BucketType.db), ref.getBucket());
        assertEquals("a b", ref.getId().getKey());
        assertTrue(ref.getVersion().isNone());
        assertEquals("/db/logs.AppLog/a b", ref.getAsPath());
        assertEquals("/db/logs.AppLog/a%20b", ref.getEncodedPath());
        // ROOT is the ref to /db/User/1, so parsing that path yields an equal ref.
        assertEquals(ObjectRef.ROOT, ObjectRef.parse("/db/User/1"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/db/Note", "/db/Note/", "/file/www/a", "Note/1", ""})
    void objectRefRejectsOtherPaths(String path) {
        // Each of these throws: a db path without a key, one with a trailing slash, a file bucket
        // path, a path without the leading slash, and the empty string.
        assertThrows(IllegalArgumentException.class, () -> ObjectRef.parse(path));
    }

    @Test
    void reservedRefsAndTokenEncoding() {
        assertTrue(ObjectRef.isReserved(ObjectRef.ROOT));
        assertTrue(ObjectRef.isReserved(ObjectRef.LOGGED_IN));
        assertFalse(ObjectRef.isReserved(ObjectRef.of(Bucket.USER, new ObjectId(9))));
        assertFalse(ObjectRef.isReserved(ObjectRef.of(new Bucket("Note", Bucket.BucketType.db), new ObjectId(1))));

        // The buffer holds exactly two encoded refs, and decodeRefs reads the concatenated ASCII
        // tokens back in writing order.
        ByteBuffer buffer = ByteBuffer.allocate(2 * ObjectRef.ENCODED_LENGTH);
        ObjectRef.ROOT.encodeTo(buffer);
        EDITORS.encodeTo(buffer);
        ObjectRef[] refs = ObjectRef.decodeRefs(new String(buffer.array(), StandardCharsets.US_ASCII));
        assertEquals(ObjectRef.ROOT, refs[0]);
        assertEquals(EDITORS, refs[1]);
        // A ref to a Note object is expected to fail encoding with IllegalArgumentException,
        // unlike ROOT and EDITORS.
        assertThrows(IllegalArgumentException.class,
                () -> ObjectRef.of(new Bucket("Note", Bucket.BucketType.db), new ObjectId(1)).encodeTo(buffer));
    }

    @Test
    void bucketParsesPathsAndNames() {
        Bucket www = Bucket.parse("/file/www");
        assertEquals(Bucket.BucketType.file, www.getType());
        assertEquals("/db/www", www.getAsDB().getPath());
        // A bare name without a slash parses as a db bucket, while the two-argument form takes the
        // type it is given.
        assertEquals(Bucket.USER, Bucket.parse("User"));
        assertEquals(Bucket.BucketType.code, Bucket.parse("user.register", Bucket.BucketType.code).getType());
        assertTrue(Bucket.parse("/schema/User").isNative());
        assertTrue(Bucket.ACCESS_LOG.isLog());
        // Empty input, a type without a name, an unknown type and a name with a further segment
        // are all rejected.
        for (String invalid : new String[] {"", "/db", "/nope/x", "/db/a/b"}) {
            assertThrows(IllegalArgumentException.class, () -> Bucket.parse(invalid), invalid);
        }
    }

    @Test
    void versionParsesHeaders() {
        // A weak ETag with the W/ prefix still parses to its number, and the header form is the
        // number in quotes.
        assertEquals(3, Version.parse("W/\"3\"").getAsLong());
        assertEquals("\"3\"", new Version(3).getAsHeader());
        // Both null and an empty quoted value give NONE. A * gives ANY, which equals every version
        // but has no number, so getAsLong throws.
        assertTrue(Version.parse(null).isNone());
        assertTrue(Version.parse("\"\"").isNone());
        assertTrue(Version.parse("*").isAny());
        assertTrue(Version.ANY.eq(new Version(4)));
        assertTrue(new Version(4).neq(new Version(5)));
        assertThrows(NumberFormatException.class, () -> Version.ANY.getAsLong());
    }

    @Test
    void permissionDecisions() {
        assertTrue(Permission.PUBLIC.hasPermission(UserInfo.ANONYMOUS));
        assertFalse(Permission.NODE.hasPermission(ALICE));
        assertTrue(Permission.DENY_ALL.hasPermission(UserInfo.ROOT), "admins always pass");

        // The key is the EDITORS ref as text, so only holders of that role pass: ALICE does, and
        // BOB and ANONYMOUS don't.
        Permission byRole = Permission.fromJson(JsonParser.parseString("{\"" + EDITORS + "\":\"allow\"}"));
        assertTrue(byRole.hasPermission(ALICE));
        assertFalse(byRole.hasPermission(BOB));
        assertFalse(byRole.hasPermission(UserInfo.ANONYMOUS));

        // BOB, whose only role is LOGGED_IN, passes under the allow on /db/Role/3 while ANONYMOUS
        // fails, and the deny keyed by ALICE's user id 5 refuses her.
        Permission denyAlice = Permission.fromJson(JsonParser.parseString(
                "{\"/db/Role/3\":\"allow\",\"/db/User/5\":\"deny\"}"));
        assertFalse(denyAlice.hasPermission(ALICE), "a deny outweighs an allowing role");
        assertTrue(denyAlice.hasPermission(BOB));
        assertFalse(denyAlice.hasPermission(UserInfo.ANONYMOUS), "only logged in users");

        Permission own = new Permission();
        own.allowUserAccess(BOB.getUserId(), false);
        assertTrue(own.hasPermission(ALICE), "deny rules alone leave everybody else allowed");
        assertFalse(own.hasPermission(BOB));
        // With only a deny rule, everyone else passes. Once the rule for BOB becomes an allow, an
        // allow rule exists, so ALICE, who matches none, is refused. The JSON round trip must give
        // an equal Permission.
        own.allowUserAccess(BOB.getUserId(), true);
        assertEquals(Permission.fromJson(own.toJson()), own);
        assertFalse(own.hasPermission(ALICE));

        // A Note ref as a key and a value other than allow or deny are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Permission.fromJson(JsonParser.parseString("{\"/db/Note/1\":\"allow\"}")));
        assertThrows(IllegalArgumentException.class, () -> Permission.fromJson(JsonParser.parseString("{\"/db/User/1\":\"maybe\"}")));
    }

    @Test
    void aclsFromJson() {
        // Only the read part is given and it limits reading to user 6; the absent write part lets
        // anyone write.
        ObjectAcl acl = ObjectAcl.fromJson(JsonParser.parseString("{\"read\":{\"/db/User/6\":\"allow\"}}"));
        assertTrue(acl.hasReadPermission(BOB));
        assertFalse(acl.hasReadPermission(ALICE));
        assertTrue(acl.hasWritePermission(ALICE), "a missing part is public");

        // The insert part limits inserts to EDITORS holders, while the absent load part stays
        // open; toJson fed back into fromJson must give an equal BucketAcl.
        BucketAcl bucketAcl = BucketAcl.fromJson(JsonParser.parseString("{\"insert\":{\"" + EDITORS + "\":\"allow\"}}"));
        assertTrue(bucketAcl.hasInsertPermission(ALICE));
        assertFalse(bucketAcl.hasInsertPermission(BOB));
        assertTrue(bucketAcl.hasLoadPermission(BOB));
        assertEquals(bucketAcl, BucketAcl.fromJson(bucketAcl.toJson()));
    }
}
