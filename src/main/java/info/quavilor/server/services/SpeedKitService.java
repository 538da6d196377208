/*
 * Builds install descriptors for a client-side script bundle by combining stored installation
 * records with scripts downloaded per release version from a remote host. loadInstallScript and
 * loadSWByRef query the installation bucket for the newest active record, and createInstallation
 * fills in any missing loader, dynamic fetcher or version from remote downloads. Downloads go
 * through loadByVersion, which first turns "latest" into a concrete version via a one-hour cache
 * filled by a HEAD request. Then it keeps the bytes in one cache per script kind, keyed by
 * version.
 */
package info.quavilor.server.services;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OSpeedKitInstallation;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.speedkit.SpeedKitInstallation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedKitService extends Service {

  /**
   * Sorts descending by createdAt, so findFirst in querySpeedKitInstallation picks the most
   * recently created matching record.
   */
  private static final String SORT = "{ \"createdAt\": -1 }";

  /**
   * The %s is filled with a version by String.format, so "latest" with SW_URI gives
   * .../speed-kit/latest/sw.js.
   */
  private static final String SK_URL = "https://downloads.example/speed-kit/%s/";
  private static final String SW_URI = SK_URL+"sw.js";
  private static final String LOADER_URI = SK_URL+"snippet.js";
  private static final String DF_URI = SK_URL+"dynamic-fetcher.js";
  private static final URI SW_LATEST_URI = URI.create(String.format(SW_URI, "latest"));
  private static final Logger LOG = LoggerFactory.getLogger(SpeedKitService.class);
  /**
   * Response header on the latest service worker file that carries its concrete version string.
   */
  private static final String VERSION_HEADER = "x-amz-meta-version";
  private static final Duration VERSION_TTL = Duration.of(1, ChronoUnit.HOURS);

  private final AdhocQuerys queries;

  private final HttpClient httpClient;

  /**
   * Keyed by the version used in the download URL, so each version is fetched at most once while
   * its entry is present.
   */
  private final Cache<String, byte[]> swCache;

  private final Cache<String, byte[]> loaderCache;

  private final Cache<String, byte[]> dfCache;

  /**
   * Only ever read with the key "latest"; the loader ignores the key and asks the remote host.
   */
  private final LoadingCache<String, String> skVersionCache;

  @Inject
  public SpeedKitService(AdhocQuerys queries, QueuedThreadPool pool) throws NoSuchProviderException, NoSuchAlgorithmException {
    this.queries = queries;
    // Requests run on the shared server pool and give up connecting after two seconds.
    this.httpClient = HttpClient.newBuilder()
            .sslContext(SSLContext.getInstance("Default", "Conscrypt"))
            .executor(pool)
            .connectTimeout(Duration.of(2, ChronoUnit.SECONDS))
            .build();

    this.swCache = Caffeine.newBuilder()
            .executor(pool)
            .build();

    this.loaderCache = Caffeine.newBuilder()
            .executor(pool)
            .build();

    this.dfCache = Caffeine.newBuilder()
            .executor(pool)
            .build();

    // A loaded version is refetched one hour after it was written; a null from
    // requestLatestVersion is not stored, so a failed lookup is retried on the next call.
    this.skVersionCache = Caffeine.newBuilder()
            .executor(pool)
            .expireAfterWrite(VERSION_TTL)
            .build(key -> requestLatestVersion());
  }

  @Override
  public void commitConfigurationUpdate(RuntimeConfiguration newConfiguration) {
    // Fetches the version early so the first install request after enabling does not pay for the
    // HEAD request.
    if (newConfiguration.getSpeedKit().isEnabled()) {
      getLatestVersion();
    }
  }

  public SpeedKitInstallation loadInstallScript(String domain) throws InstantiationException {
    JsonObject query = new JsonObject();
    query.addProperty("status", "active");
    // An empty domain becomes null in the query rather than an empty-string match.
    query.addProperty("domain", Strings.emptyToNull(domain));
    return querySpeedKitInstallation(query);
  }

  public byte[] loadSWByVersion(final String version) {
    return loadByVersion(version, swCache, SW_URI);
  }

  private String loadLoaderByVersion(final String version) {
    byte[] result = loadByVersion(version, loaderCache, LOADER_URI);
    return result == null ? null : new String(result, StandardCharsets.UTF_8);
  }

  private String loadDFByVersion(final String version) {
    byte[] result = loadByVersion(version, dfCache, DF_URI);
    return result == null ? null : new String(result, StandardCharsets.UTF_8);
  }

  private byte[] loadByVersion(String version, Cache<String, byte[]> cache, String url) {
    // Resolving first keys the cache by the real version, so a new release is downloaded once the
    // hourly version entry expires; if resolution fails, the literal "latest" is used both as key
    // and in the URL.
    if (version.equals("latest")) {
      String cachedVersion = skVersionCache.get(version);
      version = (cachedVersion == null ? version : cachedVersion);
    }

    // A null from request (non-200 status) is not cached, so that version is downloaded again on
    // the next call.
    return cache.get(version, s -> {
      try {
        return request(s, url);
      } catch (InterruptedException | IOException e) {
        // The mapping function cannot throw checked exceptions, so I/O and interrupt failures
        // reach the caller unchecked.
        throw new RuntimeException(e);
      }
    });
  }

  private byte[] request(String version, String url) throws IOException, InterruptedException {
    URI uri = URI.create(String.format(url, version));
    HttpRequest request = HttpRequest.newBuilder(uri).GET().build();
    HttpResponse<InputStream> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    // The body stream is closed on every path, including non-200 responses whose body is never
    // read.
    try (InputStream body = resp.body()) {
      if (resp.statusCode() == 200) {
        return body.readAllBytes();
      } else {
        return null;
      }
    }
  }

  public String loadSWByRef(Ref ref) throws InstantiationException {
    JsonObject query = new JsonObject();
    query.addProperty("status", "active");
    // Looks the record up by the path form of the reference.
    query.addProperty("id", Strings.emptyToNull(ref.getAsPath()));

    SpeedKitInstallation skInstall = querySpeedKitInstallation(query);
    if (skInstall != null) {
      return Strings.emptyToNull(skInstall.getSw());
    }
    return null;
  }

  /**
   * Runs the query as the root user; an unsupported query becomes an unchecked exception, and no
   * match gives null.
   */
  private SpeedKitInstallation querySpeedKitInstallation(JsonObject query) throws InstantiationException {
    Optional<OObject> result;
    try (Stream<OObject> installations = queries.query(Bucket.SPEED_KIT_INSTALLATION, query.toString(), 0, -1, SORT, -1, -1, UserInfo.ROOT)) {
      result = installations.findFirst();
    } catch (QueryNotSupported queryNotSupported) {
      throw new RuntimeException(queryNotSupported);
    }

    if (result.isPresent()) {
      return createInstallation((OSpeedKitInstallation) result.get());
    }
    return null;
  }

  private SpeedKitInstallation createInstallation(OSpeedKitInstallation dbObject) throws InstantiationException {
    // Stored values win over downloads; a missing version falls back to the resolved latest one,
    // e.g. "latest" itself if the version lookup failed.
    String version = Strings.isNullOrEmpty(dbObject.getSwVersion()) ? getLatestVersion(): dbObject.getSwVersion();
    String df = dbObject.getDynamicFetcher();
    String dfConfig = dbObject.getDynamicFetcherConfig();
    // A dynamic fetcher is downloaded only when a fetcher config exists but no fetcher script is
    // stored; without a config, df may stay null.
    if (Strings.isNullOrEmpty(df) && !Strings.isNullOrEmpty(dfConfig)) {
      df = loadDFByVersion(version);
      if (Strings.isNullOrEmpty(df)) {
        throw new InstantiationException("Unable to load dynamic fetcher for version " + version);
      }
    }

    // Unlike the fetcher, a loader is always required, so a failed download aborts with
    // InstantiationException.
    String loader = Strings.isNullOrEmpty(dbObject.getLoader()) ? loadLoaderByVersion(version): dbObject.getLoader();
    if (Strings.isNullOrEmpty(loader)) {
      throw new InstantiationException("Unable to load loader for version " + version);
    }

    return SpeedKitInstallation.create(dbObject, loader, df, version);
  }

  /**
   * Returns "latest" rather than null, so callers can still build a download URL.
   */
  private String getLatestVersion() {
    String version = skVersionCache.get("latest");
    if (version == null) {
      return "latest";
    } else {
      return version;
    }
  }

  /**
   * HEAD reads the version header without transferring the script body; any failure is logged and
   * yields null.
   */
  private String requestLatestVersion() {
    HttpRequest httpRequest = HttpRequest.newBuilder(SW_LATEST_URI)
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .timeout(Duration.of(2, ChronoUnit.SECONDS))
            .build();

    try {
      HttpResponse<Void> resp = httpClient.send(httpRequest, HttpResponse.BodyHandlers.discarding());
      Optional<String> version = resp.headers().firstValue(VERSION_HEADER);
      if (version.isEmpty()) {
        LOG.error("Speed Kit version header is empty");
        return null;
      }

      return version.get();
    } catch (Exception e) {
      LOG.error("Unable to load speed kit version", e);
      return null;
    }
  }
}
