/*
 * Exercises the file features over HTTP against a TestServer started with the project's dashboard
 * settings. Each test works in its own bucket made by createBucket, except the www tests, which
 * share the www bucket. send makes every request as root and asserts the status code, while
 * anonymous sends without credentials to a full URL. json and ids parse response bodies, and
 * unpack reads downloaded archives with FileArchives.
 */
package info.quavilor.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import info.quavilor.launcher.LaunchedServer;
import info.quavilor.launcher.TestServer;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Files end to end through a started server with the gridfs binding: buckets and their ACLs,
 * up- and downloads with their conditions, metadata, listing and deleting, archives, www hosting
 * with the dashboard, and the PWA manifest.
 */
@Timeout(60)
class FilesTest {
    /**
     * One client serves every request of every test.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static TestServer server;
    private static String root;
    private static String site;
    private static Path dashboard;

    @BeforeAll
    static void start() throws Exception {
        // The settings give a nodeModules folder and the dashboard path inside it. dashboard keeps
        // that path so served pages can be compared with the files on disk.
        JsonObject settings = LaunchedServer.projectSettings("dashboard");
        dashboard = Path.of(settings.get("nodeModules").getAsString(), settings.get("dashboard").getAsString());
        server = TestServer.start(settings.toString());
        root = server.loginRoot();
        // The site root without any base path, used for www and dashboard pages; API calls go to
        // server.base instead.
        site = "http://127.0.0.1:" + server.port;
    }

    @Test
    void uploadDownloadUpdateListAndDelete() throws Exception {
        createBucket("docs");
        // Random content seeded by its size, so each run uploads the same bytes.
        byte[] big = random(100_000);
        byte[] small = "small".getBytes(StandardCharsets.UTF_8);
        JsonObject bigMeta = json(send("PUT", "/file/docs/data/big.bin", big, 200, "Content-Type", "application/octet-stream"));
        assertEquals("/file/docs/data/big.bin", bigMeta.get("id").getAsString());
        assertEquals(100_000, bigMeta.get("size").getAsLong());
        // The custom-headers header carries a JSON object of headers to store with the file. The
        // returned version is kept for the If-Match checks below.
        String smallVersion = json(send("PUT", "/file/docs/data/small.txt", small, 200, "Content-Type", "text/plain",
                QuavilorHttpHeader.CUSTOM_HEADERS.toString(), "{\"X-Kind\":\"small\"}")).get("version").getAsString();
        // A POST to the bucket itself stores the body under a name the server picks and answers
        // 201. Stripping /file leaves the path below that prefix.
        JsonObject created = json(send("POST", "/file/docs", "new".getBytes(), 201, "Content-Type", "text/plain"));
        String newPath = created.get("id").getAsString().substring("/file".length());
        assertTrue(newPath.startsWith("/docs/"));

        HttpResponse<byte[]> download = send("GET", "/file/docs/data/big.bin", null, 200);
        assertArrayEquals(big, download.body());
        // The ETag is the file's version in quotes.
        String etag = download.headers().firstValue("ETag").get();
        assertEquals("\"" + bigMeta.get("version").getAsString() + "\"", etag);
        HttpResponse<byte[]> smallDownload = send("GET", "/file/docs/data/small.txt", null, 200);
        assertArrayEquals(small, smallDownload.body());
        // The stored custom header is served back as a response header.
        assertEquals("small", smallDownload.headers().firstValue("X-Kind").get());
        assertArrayEquals("new".getBytes(), send("GET", "/file" + newPath, null, 200).body());
        // HEAD reports the full length but sends no body.
        HttpResponse<byte[]> head = send("HEAD", "/file/docs/data/big.bin", null, 200);
        assertEquals("100000", head.headers().firstValue("Content-Length").get());
        assertEquals(0, head.body().length);
        // A matching ETag and the Last-Modified date each make the GET conditional, and both are
        // answered with 304.
        send("GET", "/file/docs/data/big.bin", null, 304, "If-None-Match", etag);
        send("GET", "/file/docs/data/big.bin", null, 304, "If-Modified-Since",
                download.headers().firstValue("Last-Modified").get());

        // a stale If-Match is refused and keeps the content; the current one replaces it
        send("PUT", "/file/docs/data/small.txt", "stale".getBytes(), 412, "If-Match", "\"0123\"", "Content-Type", "text/plain");
        assertArrayEquals(small, send("GET", "/file/docs/data/small.txt", null, 200).body());
        // Only the current version as If-Match lets the write through, and after it smallVersion
        // is stale.
        send("PUT", "/file/docs/data/small.txt", "fresh".getBytes(), 200, "If-Match", "\"" + smallVersion + "\"", "Content-Type", "text/plain");
        assertArrayEquals("fresh".getBytes(), send("GET", "/file/docs/data/small.txt", null, 200).body());
        // If-None-Match * allows only creation, so writing over an existing file gets 409.
        send("PUT", "/file/docs/data/small.txt", "other".getBytes(), 409, "If-None-Match", "*", "Content-Type", "text/plain");

        // metadata: the ACL and custom headers are stored, a stale version is refused
        String metadata = "{\"id\":\"/file/docs/data/big.bin\",\"version\":\"%s\",\"acl\":{\"write\":{\"/db/Role/2\":\"allow\"}},"
                + "\"headers\":{\"X-Note\":\"kept\"}}";
        // A POST with a JSON body to a file path replaces its metadata. The version must be the
        // current one, and it still is, because big.bin's content has not changed.
        JsonObject updated = json(send("POST", "/file/docs/data/big.bin", String.format(metadata, bigMeta.get("version").getAsString()).getBytes(), 200));
        assertEquals("kept", updated.getAsJsonObject("headers").get("X-Note").getAsString());
        assertEquals("allow", updated.getAsJsonObject("acl").getAsJsonObject("write").get("/db/Role/2").getAsString());
        send("POST", "/file/docs/data/big.bin", String.format(metadata, "0123").getBytes(), 412);
        download = send("GET", "/file/docs/data/big.bin", null, 200);
        assertEquals("kept", download.headers().firstValue("X-Note").get());
        // Updating the metadata leaves the content untouched and serves the new header.
        assertArrayEquals(big, download.body());

        // Without path or deep, the listing shows the data folder as a ref ending in a slash, next
        // to the file at the bucket's top level.
        assertEquals(ids("/file/docs/data/", "/file" + newPath), ids(send("GET", "/file/docs/ids", null, 200)));
        assertEquals(ids("/file/docs/data/big.bin", "/file/docs/data/small.txt"), ids(send("GET", "/file/docs/ids?path=data", null, 200)));
        // start skips entries up to and including data/big.bin, so only small.txt remains.
        assertEquals(ids("/file/docs/data/small.txt"), ids(send("GET", "/file/docs/ids?path=data&deep=true&start=data/big.bin", null, 200)));

        // smallVersion is stale since the fresh write, so this conditional delete is refused.
        send("DELETE", "/file/docs/data/small.txt", null, 412, "If-Match", "\"" + smallVersion + "\"");
        send("DELETE", "/file" + newPath, null, 204);
        send("GET", "/file" + newPath, null, 404);
        // A DELETE on a folder path removes the files below it and answers with the list of
        // removed refs.
        assertEquals(ids("/file/docs/data/big.bin", "/file/docs/data/small.txt"), ids(send("DELETE", "/file/docs/data/", null, 200)));
        // A deep listing shows the bucket is now empty.
        assertEquals(ids(), ids(send("GET", "/file/docs/ids?deep=true", null, 200)));
    }

    @Test
    void bucketAcls() throws Exception {
        createBucket("acls");
        send("PUT", "/file/acls/a.txt", "a".getBytes(), 200, "Content-Type", "text/plain");
        // a file ACL: only the node role may read it, others don't see it
        String readAcl = "{\"read\":{\"/db/Role/2\":\"allow\"},\"write\":{}}";
        send("PUT", "/file/acls/private.txt", "p".getBytes(), 200, "Content-Type", "text/plain", QuavilorHttpHeader.ACL.toString(), readAcl);
        assertEquals(404, anonymous("GET", server.base + "/file/acls/private.txt").statusCode());
        HttpResponse<byte[]> download = send("GET", "/file/acls/private.txt", null, 200);
        // The file ACL comes back in the same header on download and is equal as JSON.
        assertEquals(JsonParser.parseString(readAcl), JsonParser.parseString(download.headers().firstValue(QuavilorHttpHeader.ACL.toString()).get()));
        // The list from /file/buckets contains the ref /file/acls.
        assertTrue(ids(send("GET", "/file/buckets", null, 200)).contains("/file/acls"));
        String acl = "{\"load\":{\"/db/Role/2\":\"allow\"},\"update\":{},\"insert\":{},\"delete\":{},\"query\":{}}";
        // A PUT with a JSON body on the bucket path replaces the bucket ACL with 204, and a GET
        // returns it unchanged.
        send("PUT", "/file/acls", acl.getBytes(), 204);
        assertEquals(JsonParser.parseString(acl), json(send("GET", "/file/acls", null, 200)));
        // With load limited to role 2, an anonymous download of a.txt gets status 466.
        assertEquals(466, anonymous("GET", server.base + "/file/acls/a.txt").statusCode());
        // A load rule keyed by /db/Role/1 is rejected with 400.
        send("PUT", "/file/acls", "{\"load\":{\"/db/Role/1\":\"allow\"}}".getBytes(), 400);

        // Deleting the bucket removes it from the list along with its files: after it is recreated
        // under the same name, a.txt is gone.
        send("DELETE", "/file/acls", null, 204);
        assertFalse(ids(send("GET", "/file/buckets", null, 200)).contains("/file/acls"));
        createBucket("acls");
        send("GET", "/file/acls/a.txt", null, 404);
    }

    @Test
    void archives() throws Exception {
        createBucket("arch");
        // Nested folder names check that archives keep directory paths.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.txt", "alpha".getBytes());
        files.put("img/deep/c.txt", "gamma".getBytes());
        files.put("img/logo.bin", random(40_000));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            send("PUT", "/file/arch/" + file.getKey(), file.getValue(), 200, "Content-Type", "application/octet-stream");
        }

        for (ArchiveType type : new ArchiveType[]{ArchiveType.ZIP, ArchiveType.TAR_GZ}) {
            // A GET on the bucket path plus an archive extension returns the whole bucket as one
            // archive of that type.
            HttpResponse<byte[]> archive = send("GET", "/file/arch" + (type == ArchiveType.ZIP ? ".zip" : ".tar.gz"), null, 200);
            // The Content-Type is the type's MIME type.
            assertEquals(type.getMimeType(), archive.headers().firstValue("Content-Type").get());
            assertEntries(files, unpack(type, archive.body()));
        }

        // a downloaded archive unpacks into another bucket
        createBucket("copy");
        byte[] zip = send("GET", "/file/arch.zip", null, 200).body();
        // A POST of an archive to a bucket path plus extension unpacks it into that bucket, and
        // the response counts the files written.
        assertEquals(3, json(send("POST", "/file/copy.zip", zip, 200, "Content-Type", "application/zip")).get("writtenFiles").getAsInt());
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getValue(), send("GET", "/file/copy/" + file.getKey(), null, 200).body());
        }

        // an uploaded tgz: each entry with data becomes a file, an empty entry none
        FileArchives archives = new FileArchives();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] two = random(50_000);
        try (ArchiveOutputStream out = archives.archive(ArchiveType.TAR_GZ, archives.compress(ArchiveType.TAR_GZ, bytes))) {
            for (Object[] entry : new Object[][]{{"x/one.txt", "one".getBytes()}, {"x/empty.txt", new byte[0]}, {"x/two.bin", two}}) {
                TarArchiveEntry tarEntry = new TarArchiveEntry((String) entry[0]);
                // Tar entries need their size set before any content is written.
                tarEntry.setSize(((byte[]) entry[1]).length);
                out.putArchiveEntry(tarEntry);
                out.write((byte[]) entry[1]);
                out.closeArchiveEntry();
            }
        }
        JsonObject result = json(send("POST", "/file/arch.tgz", bytes.toByteArray(), 200, "Content-Type", "application/gzip"));
        // The result names the bucket and the archive and compression formats, and it counts only
        // the two entries that have data.
        assertEquals(JsonParser.parseString("{\"bucket\":\"/file/arch\",\"archiving\":\"tar\",\"compression\":\"gz\",\"writtenFiles\":2}"), result);
        assertArrayEquals("one".getBytes(), send("GET", "/file/arch/x/one.txt", null, 200).body());
        assertArrayEquals(two, send("GET", "/file/arch/x/two.bin", null, 200).body());
        send("GET", "/file/arch/x/empty.txt", null, 404);

        // An unsupported extension, and bodies that are not archives of the claimed type, all get
        // 400.
        send("GET", "/file/arch.rar", null, 400);
        send("POST", "/file/arch.tar.gz", "no archive".getBytes(), 400, "Content-Type", "application/gzip");
        send("POST", "/file/arch.zip", "hello world, this is not a zip".getBytes(), 400, "Content-Type", "application/zip");
    }

    @Test
    void wwwHostingAndDashboard() throws Exception {
        String index = Files.readString(dashboard.resolve("index.html"));
        // Any path below /dashboard/ gets the dashboard's index.html, so routes inside the app
        // load it too.
        assertEquals(index, anonymous("GET", site + "/dashboard/").body());
        assertEquals(index, anonymous("GET", site + "/dashboard/some/route").body());
        // without a root page, browsers are sent to the dashboard and other clients get a 404
        HttpResponse<String> redirect = anonymous("GET", site + "/", "Accept", "text/html");
        assertEquals(303, redirect.statusCode());
        assertEquals("/dashboard/", redirect.headers().firstValue("Location").get());
        HttpResponse<String> missing = anonymous("GET", site + "/");
        assertEquals(404, missing.statusCode());
        // The 404 body is an error whose text includes ObjectNotFound.
        assertTrue(missing.body().contains("ObjectNotFound"));

        send("PUT", "/file/www/index.html", "<p>root</p>".getBytes(), 200, "Content-Type", "text/html");
        send("PUT", "/file/www/docs/index.html", "<p>docs</p>".getBytes(), 200, "Content-Type", "text/html");
        send("PUT", "/file/www/404.html", "<p>missing</p>".getBytes(), 200, "Content-Type", "text/html");
        assertEquals("<p>root</p>", anonymous("GET", site + "/", "Accept", "text/html").body());
        // A folder path without its trailing slash is redirected with 303 to the slashed form,
        // where that folder's index.html is served.
        redirect = anonymous("GET", site + "/docs");
        assertEquals(303, redirect.statusCode());
        assertEquals("/docs/", redirect.headers().firstValue("Location").get());
        assertEquals("<p>docs</p>", anonymous("GET", site + "/docs/").body());
        missing = anonymous("GET", site + "/nothing.html");
        // A missing page gets 404 with the content of www/404.html.
        assertEquals(404, missing.statusCode());
        assertEquals("<p>missing</p>", missing.body());

        // The current bucket ACL is saved so it can be put back after the test restricts load.
        String acl = json(send("GET", "/file/www", null, 200)).toString();
        send("PUT", "/file/www", "{\"load\":{\"/db/Role/2\":\"allow\"}}".getBytes(), 204);
        HttpResponse<String> challenge = anonymous("GET", site + "/docs/");
        // An anonymous visitor to a restricted www page gets 401 with a Basic challenge.
        assertEquals(401, challenge.statusCode());
        assertTrue(challenge.headers().firstValue("WWW-Authenticate").get().startsWith("Basic"));
        // Puts the saved ACL back so the www bucket is open again for the other tests.
        send("PUT", "/file/www", acl.getBytes(), 204);
    }

    @Test
    void manifest() throws Exception {
        // A local server on a free port provides the icon source: a 200x200 PNG, or a 200x100 one
        // when the path contains wide.
        HttpServer icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icons.createContext("/", exchange -> {
            boolean wide = exchange.getRequestURI().getPath().contains("wide");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(200, wide ? 100 : 200, BufferedImage.TYPE_INT_ARGB), "png", png);
            // The length is known in advance because the image is rendered into memory first.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        icons.start();
        try {
            String iconUrl = "http://127.0.0.1:" + icons.getAddress().getPort() + "/img/app.png";
            // The request is answered with 202; the manifest and the resized icons are then read
            // back from the www bucket.
            send("POST", "/pwa/manifest", ("{\"name\":\"App\",\"newIconUrl\":\"" + iconUrl + "\"}").getBytes(), 202);
            JsonObject manifest = json(send("GET", "/file/www/manifest.json", null, 200));
            assertEquals("App", manifest.get("name").getAsString());
            // The icon URL is only input and is not stored in the manifest.
            assertFalse(manifest.has("newIconUrl"));
            StringBuilder sizes = new StringBuilder();
            manifest.getAsJsonArray("icons").forEach(icon -> sizes.append(icon.getAsJsonObject().get("sizes").getAsString()).append(' '));
            // Six square icons come back in ascending size; each entry's sizes value is joined
            // with a trailing space.
            assertEquals("72x72 96x96 128x128 144x144 152x152 192x192 ", sizes.toString());
            byte[] icon = send("GET", "/file/www/manifest-icons/app-96x96.png", null, 200).body();
            // The stored 96x96 file really decodes to a width of 96 pixels.
            assertEquals(96, ImageIO.read(new ByteArrayInputStream(icon)).getWidth());
            // an icon path without a file extension names the icons by its last segment
            send("POST", "/pwa/manifest", ("{\"newIconUrl\":\"" + iconUrl.replace("app.png", "logo") + "\"}").getBytes(), 202);
            send("GET", "/file/www/manifest-icons/logo-96x96.png", null, 200);

            // A non-square source and a non-HTTP URL are both refused with 400.
            send("POST", "/pwa/manifest", ("{\"newIconUrl\":\"" + iconUrl.replace("app", "wide") + "\"}").getBytes(), 400);
            send("POST", "/pwa/manifest", "{\"newIconUrl\":\"ftp://127.0.0.1/app.png\"}".getBytes(), 400);
        } finally {
            // Stops the icon server even when an assertion has failed.
            icons.stop(0);
        }
    }

    private static void createBucket(String bucket) throws Exception {
        // An empty JSON ACL body creates the bucket, answered with 204.
        send("PUT", "/file/" + bucket, "{}".getBytes(), 204);
    }

    /**
     * Every request carries the root Authorization. Extra headers come as name-value pairs, read
     * two at a time.
     */
    private static HttpResponse<byte[]> send(String method, String path, byte[] body, int status, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .header("Authorization", root);
        // The JSON Content-Type is only a default for bodies sent without extra headers, so a
        // caller that passes headers along with a body must set Content-Type itself.
        if (body != null && headers.length == 0) {
            request.header("Content-Type", "application/json");
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // The failure message, which includes the response body, is built only when the status
        // differs.
        assertEquals(status, response.statusCode(), () -> method + " " + path + ": " + new String(response.body()));
        return response;
    }

    /**
     * Takes a full URL, so callers can reach the site root as well as the API, and sends no
     * Authorization header.
     */
    private static HttpResponse<String> anonymous(String method, String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<byte[]> response) {
        return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The sorted ids of a JSON list of refs (objects with an id, or plain paths).
     */
    private static Set<String> ids(HttpResponse<byte[]> response) {
        // A TreeSet equals any set with the same ids and prints them sorted in failure messages.
        Set<String> ids = new TreeSet<>();
        // Entries may be objects with an id or plain path strings, and both reduce to the id.
        JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonArray().forEach(ref -> ids.add(ref.isJsonObject() ? ref.getAsJsonObject().get("id").getAsString() : ref.getAsString()));
        return ids;
    }

    private static Set<String> ids(String... ids) {
        return new TreeSet<>(List.of(ids));
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // The size is also the seed, so equal sizes always give equal bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static Map<String, byte[]> unpack(ArchiveType type, byte[] archive) throws Exception {
        FileArchives archives = new FileArchives();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Decompresses, unarchives, then reads each entry to its end into a map keyed by entry
        // name, in archive order.
        try (ArchiveInputStream in = archives.unarchive(type, archives.decompress(type, new ByteArrayInputStream(archive)), false)) {
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries.put(entry.getName(), ((InputStream) in).readAllBytes());
            }
        }
        return entries;
    }

    private static void assertEntries(Map<String, byte[]> expected, Map<String, byte[]> actual) {
        assertEquals(expected.keySet(), actual.keySet());
        // The names must match exactly, and each entry's bytes must equal the expected ones.
        expected.forEach((name, bytes) -> assertArrayEquals(bytes, actual.get(name), name));
    }
}
