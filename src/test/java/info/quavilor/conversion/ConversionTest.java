/*
 * Converts entity text to objects and back through the server's ConverterService, against a Gadget
 * class that schema() registers on the shared TestServer. One static SimpleContext serves every
 * conversion, and read and write wrap it with a reader or writer plus a media type.
 * assertRoundTrip reads JSON into a type and requires the written JSON to be equal as a tree;
 * malformed or mistyped input must instead raise BadRequest.
 */
package info.quavilor.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.launcher.TestServer;
import info.quavilor.pluggable.types.DbQuery;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.ReadableContext;
import info.quavilor.rest.conversion.SimpleContext;
import info.quavilor.rest.conversion.WritableContext;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.service.EntityType;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.tika.mime.MediaType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Entities of the endpoints through ConverterService as Request.readEntity and
 * Response.sendEntity convert them, with the route arguments "bucket" and "field" in the context. In JSON
 * written here ' stands for ".
 */
class ConversionTest {
    private static final MediaType URI_LIST = MediaType.parse("text/uri-list");
    private static ConverterService converters;
    /**
     * Shared by all conversions; schema() sets its arguments once, before any test runs.
     */
    private static final SimpleContext context = new SimpleContext();

    @BeforeAll
    static void schema() throws Exception {
        TestServer server = TestServer.shared();
        // Declares one field of each kind the round trips use: string, integer, list, map of
        // doubles, date-time and a user ref.
        String fields = "'name':{'type':'/db/String'},'weight':{'type':'/db/Integer'},'parts':{'type':'/db/List[/db/String]'},"
                + "'sizes':{'type':'/db/Map[/db/String,/db/Double]'},'madeAt':{'type':'/db/DateTime'},'maker':{'type':'/db/User'}";
        // Registers /db/Gadget as root. The conversions below look up its field types, so the
        // status must be 200 before any test runs.
        int status = server.send("PUT", "/schema/Gadget", ("{'class':'/db/Gadget','fields':{" + fields + "}}").replace('\'', '"'),
                "Authorization", server.loginRoot()).statusCode();
        assertEquals(200, status);
        converters = server.server.getConverterService();
        // The bucket argument points the entity readers at Gadget. The field argument names sizes,
        // a String-to-Double map, which matches the Double value that the UpdateOperation round
        // trip puts under key w.
        context.setArgument("bucket", Bucket.parse("Gadget"));
        context.setArgument("field", "sizes");
    }

    private static Object read(EntityType<?> type, String text, MediaType mediaType) throws Exception {
        // Every single quote in the text, including any inside data values, becomes a double quote
        // before reading.
        return converters.toObject(ReadableContext.wrap(context, new StringReader(text.replace('\'', '"')), mediaType), type);
    }

    private static String write(EntityType<?> type, Object value, MediaType mediaType) throws Exception {
        StringWriter writer = new StringWriter();
        // The writer emits real JSON, with no quote replacement on the way out.
        converters.toRepresentation(WritableContext.wrap(context, writer, mediaType), type, value);
        return writer.toString();
    }

    /**
     * Reads the JSON as the type and writes it back unchanged.
     */
    private static void assertRoundTrip(EntityType<?> type, String json) throws Exception {
        Object value = read(type, json, ConverterService.JSON);
        // The result must be an instance of the raw type, not just any object the converter
        // happens to return.
        assertTrue(type.getRawType().isInstance(value), type + ": " + value);
        // Both sides are parsed into Gson trees, so whitespace and member order don't matter, but
        // every member must come back.
        assertEquals(JsonParser.parseString(json.replace('\'', '"')), JsonParser.parseString(write(type, value, ConverterService.JSON)), type.toString());
    }

    @Test
    void entitiesConvertBothWays() throws Exception {
        // The system fields id, version, acl, createdAt and updatedAt come back together with
        // every declared Gadget field, and the timestamps keep their milliseconds.
        assertRoundTrip(EntityType.of(OObject.class), "{'id':'/db/Gadget/g1','version':3,'acl':{'read':{'/db/User/5':'allow'},'write':{}},"
                + "'createdAt':'2024-05-01T10:00:00.000Z','updatedAt':'2024-05-02T10:00:00.500Z','name':'Lamp','weight':2,'parts':['bulb','cord'],"
                + "'sizes':{'h':1.5},'madeAt':'2024-04-30T08:15:00.000Z','maker':'/db/User/5'}");
        assertRoundTrip(EntityType.of(Update.class), "{'$set':{'name':'Desk'},'$inc':{'weight':-1},'$push':{'parts':['leg']}}");
        // Dotted paths reach into a map key (sizes.h) and a list index (parts.0).
        assertRoundTrip(EntityType.of(Update.class), "{'$set':{'sizes.h':2.5,'parts.0':'lid'}}");
        assertRoundTrip(EntityType.of(UpdateOperation.class), "{'$put':{'w':2.0}}");
        // All four parts of a commit survive: read refs with versions, written objects, an empty
        // delete set, and partial updates that carry their own update document.
        assertRoundTrip(EntityType.of(TransactionCommitInfo.class), "{'readSet':[{'id':'/db/Gadget/a','version':1}],"
                + "'writeSet':[{'id':'/db/Gadget/b','version':2,'acl':{'read':{},'write':{}},'name':'B'}],'deleteSet':[],"
                + "'partialUpdates':[{'id':'/db/Gadget/c','version':4,'update':{'$inc':{'weight':1}}}]}");
        assertRoundTrip(EntityType.of(List.class, ObjectRef.class), "['/db/Gadget/a','/db/User/1']");
        assertRoundTrip(EntityType.of(Map.class, String.class, Bucket.class), "{'min':'/db/Integer','team':'/db/Gadget'}");
        assertRoundTrip(EntityType.of(DbQuery.class), "{'bucket':'/db/Gadget','query':'{}','parameters':{'n':'/db/String'}}");
        // The spec comes back with all eight ACL parts, embedded set to false, and the field
        // carrying its name and order, so the writer must emit every one of these.
        assertRoundTrip(EntityType.of(ClassSpecification.class), "{'class':'/db/Tool','superClass':'/db/Object','acl':{'load':{},"
                + "'update':{},'insert':{},'delete':{},'query':{},'schemaAdd':{},'schemaReplace':{},'schemaSubclass':{}},'embedded':false,"
                + "'fields':{'size':{'name':'size','type':'/db/Integer','order':0}}}");

        EntityType<?> refs = EntityType.of(List.class, ObjectRef.class);
        // The uri-list reader skips the # comment line. The writer puts each ref on its own line
        // ending in CRLF, including the last one.
        Object list = read(refs, "/db/Gadget/a\r\n# comment\r\n/db/Gadget/b\r\n", URI_LIST);
        assertEquals("/db/Gadget/a\r\n/db/Gadget/b\r\n", write(refs, list, URI_LIST));
    }

    @Test
    void malformedOrMistypedInputIsABadRequest() {
        // A truncated document, a string where an Integer or a List is declared, a non-numeric
        // $inc and a DbQuery without its bucket must each surface as BadRequest rather than as
        // another exception.
        assertThrows(BadRequest.class, () -> read(EntityType.of(OObject.class), "{'id':'/db/Gadget/g1','name':", ConverterService.JSON));
        assertThrows(BadRequest.class, () -> read(EntityType.of(OObject.class), "{'id':'/db/Gadget/g1','weight':'heavy'}", ConverterService.JSON));
        assertThrows(BadRequest.class, () -> read(EntityType.of(OObject.class), "{'id':'/db/Gadget/g1','parts':'bulb'}", ConverterService.JSON));
        assertThrows(BadRequest.class, () -> read(EntityType.of(Update.class), "{'$inc':{'weight':'one'}}", ConverterService.JSON));
        assertThrows(BadRequest.class, () -> read(EntityType.of(DbQuery.class), "{'query':'{}'}", ConverterService.JSON));
    }
}
