package info.quavilor.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import stubs.StandInServer;

/**
 * Test helper: the server as its users start it, Launcher.main in a JVM of its own that works in
 * a test folder and writes its output there (launcher.out, launcher.err). For hosts the code
 * names, the stand-ins' certificate and a hosts file, both in that folder too.
 */
public final class LaunchedServer {
    private static final String PASS = "changeit";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private LaunchedServer() {
    }

    /**
     * Writes dir/config.json: TestServer's default configuration on a fresh MongoDB stand-in, each
     * overrides entry replacing the section of the same name.
     */
    public static Path writeConfig(Path dir, String overridesJson) throws IOException {
        Path config = dir.resolve("config.json");
        Files.writeString(config, TestServer.configuration(TestServer.startMongo(),
                JsonParser.parseString(overridesJson).getAsJsonObject()).toString());
        return config;
    }

    /**
     * The entries of the names in the project's quavilor.json, with its nodeModules folder made
     * absolute for a server that works in another folder.
     */
    public static JsonObject projectSettings(String... names) throws IOException {
        JsonObject project = JsonParser.parseString(Files.readString(Path.of("quavilor.json"))).getAsJsonObject();
        JsonObject settings = new JsonObject();
        for (String name : names) {
            settings.add(name, project.get(name));
        }
        settings.addProperty("nodeModules", Path.of(project.get("nodeModules").getAsString()).toAbsolutePath().toString());
        return settings;
    }

    /**
     * Starts the Launcher with the JVM options and the program arguments.
     */
    public static Process launch(Path dir, List<String> jvmOptions, String... args) throws IOException {
        return launch(dir, List.of(), jvmOptions, args);
    }

    /**
     * Starts the Launcher as launch does, on a host of its own: in a new UTS namespace (util-linux
     * unshare) with the host name, which a hosts file in dir maps to this machine.
     */
    public static Process launchOnHost(Path dir, String host, String... args) throws IOException {
        Path hosts = dir.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 localhost " + host + "\n");
        return launch(dir, List.of("unshare", "--uts", "--map-root-user", "sh", "-c", "hostname \"$0\" && exec \"$@\"", host),
                List.of("-Djdk.net.hosts.file=" + hosts), args);
    }

    private static Process launch(Path dir, List<String> prefix, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>(prefix);
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Launcher.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(dir.resolve("launcher.out").toFile())
                .redirectError(dir.resolve("launcher.err").toFile()).start();
    }

    /**
     * Waits until base/status answers 200 and answers that response; fails with the server's
     * output when the process ends first or 90 s pass.
     */
    public static HttpResponse<String> awaitStatus(Process process, Path dir, String base) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        HttpResponse<String> status = null;
        while (true) {
            try {
                status = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/status")).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (status.statusCode() == 200) {
                    return status;
                }
            } catch (IOException e) {
                // not listening yet
            }
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new AssertionError("The server did not start" + (status == null ? "" : ": " + status.body())
                        + "\n" + Files.readString(dir.resolve("launcher.err")) + Files.readString(dir.resolve("launcher.out")));
            }
            Thread.sleep(100);
        }
    }

    public static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    /**
     * Makes dir/stand-ins.p12 with keytool: a key and a certificate for the subject alternative
     * names (e.g. "dns:api.fastly.com,ip:127.0.0.2"); answers the TLS context stand-ins serve with
     * and clients trust it with.
     */
    public static SSLContext certificate(Path dir, String san) throws Exception {
        Path keyStore = dir.resolve("stand-ins.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASS,
                "-alias", "stand-ins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=stand-ins", "-ext", "SAN=" + san).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + keytool.exitValue());
        }
        return StandInServer.tls(keyStore, PASS.toCharArray());
    }

    /**
     * Writes dir/hosts, which maps the host names of each line ("address name...") besides this
     * machine's own, and answers the JVM options that make the server use it and trust the
     * certificate made by {@link #certificate}.
     */
    public static List<String> hostOptions(Path dir, String hostLines) throws IOException {
        Path hosts = dir.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName() + "\n" + hostLines);
        return List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + dir.resolve("stand-ins.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASS, "-Djavax.net.ssl.trustStoreType=PKCS12");
    }
}
