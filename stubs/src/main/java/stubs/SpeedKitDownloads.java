package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Speed Kit download host, from which SpeedKitService loads the scripts of a
 * version (speed-kit/&lt;version&gt;/sw.js, snippet.js, dynamic-fetcher.js): serves the files of one
 * folder like {@link OriginSite}. The version "latest" in a path stands for the highest version
 * folder under speed-kit/, and every script answer names its version in the x-amz-meta-version
 * header, as the object metadata of the real host does.
 */
public class SpeedKitDownloads extends OriginSite {
    private static final String LATEST = "/speed-kit/latest/";

    public SpeedKitDownloads(InetSocketAddress address, Path root, SSLContext ssl) throws IOException {
        super(address, root, ssl);
    }

    @Override
    protected Path resolve(String path) {
        if (path.startsWith(LATEST)) {
            try (Stream<Path> versions = Files.list(root.resolve("speed-kit"))) {
                String latest = versions.filter(Files::isDirectory).map(v -> v.getFileName().toString())
                        .max(Comparator.comparing(SpeedKitDownloads::parts, Arrays::compare)).orElse("latest");
                path = "/speed-kit/" + latest + "/" + path.substring(LATEST.length());
            } catch (IOException e) {
                return null;
            }
        }
        return super.resolve(path);
    }

    @Override
    protected void addHeaders(HttpExchange exchange, Path file) {
        exchange.getResponseHeaders().set("x-amz-meta-version", file.getParent().getFileName().toString());
    }

    private static int[] parts(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(part -> {
            try {
                return Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return -1;
            }
        }).toArray();
    }
}
