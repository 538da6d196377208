package info.quavilor.server.resource;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import info.quavilor.common.error.BadCredentials;
import info.quavilor.common.typesystem.UserResult;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.Unauthorized;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.services.PushNotificationService;
import info.quavilor.server.services.SchemaService;
import info.quavilor.server.services.TokenService;
import info.quavilor.server.services.listeners.SchemaUpdateListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import quavilor.bloomfilter.cachesketch.ExpiringBloomFilter;
import quavilor.bloomfilter.json.BloomFilterConverter;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.RuntimeIOException;
import org.eclipse.jetty.util.StringUtil;

/**
 * The resource to handle all /connect calls
 */
public class Connect extends BaseResource implements SchemaUpdateListener {

	/**
	 * The start html tag
	 */
	private static final String START_TAG = "<!DOCTYPE html><html><head>";

	/**
	 * The script start tag with placeholders for token, type and id
	 */
	private static final String SCRIPT_START_TAG = "<script data-cache-control=\"no-cache\" ${token}type=\"${type}\" id=\"${id}\">";

	/**
	 * The script end tag
	 */
	private static final String SCRIPT_END_TAG = "</script>";

	/**
	 * The end html tag
	 */
	private static final String END_TAG = "</head><body></body></html>";

	/**
	 * The script start tag for the connect data
	 */
	private static final String SCRIPT_TAG_CONNECT = SCRIPT_START_TAG.replace("${token}", "").replace("${type}", "text/plain").replace("${id}", "/connect");

	/**
	 * The content type of the html response
	 */
	private static final String TEXT_HTML = MediaType.TEXT_HTML.toString();

	/**
	 * The schema prefix as JSON Output
	 */
	private static final String JSON_SCHEMA = "\"schema\":";

	/**
	 * The user prefix as JSON Output
	 */
	private static final String JSON_USER = ",\"user\":";

	/**
	 * The token prefix as JSON Output
	 */
	private static final String JSON_TOKEN = ",\"token\":";

	/**
	 * The device prefix as JSON Output
	 */
	private static final String JSON_DEVICE = ",\"device\":";

	/**
	 * The bloom filter prefix as JSON Output
	 */
	private static final String JSON_BLOOMFILTER = ",\"bloomFilter\":";

	/**
	 * The bloom filter refresh prefix as JSON Output
	 */
	private static final String JSON_BLOOMFILTERREFRESH = ",\"bloomFilterRefresh\":";

	/**
	 * The websocket prefix as JSON Output
	 */
	private static final String JSON_WEBSOCKET = ",\"websocket\":";

	/**
	 * The gzip flag as JSON Output
	 */
	private static final String JSON_GZIP = ",\"gzip\":true";
	/**
	 * The caching service for this resource
	 */
	private final CachingService cachingService;

	/**
	 * The quavilor configuration
	 */
	private QuavilorConfiguration quavilorConfiguration;

	/**
	 * The cached script output
	 */
	private volatile ByteArrayOutputStream cachedScript;

	/**
	 * The cached schema output
	 */
	private volatile ByteArrayOutputStream cachedSchema;

	/**
	 * The converter service to convert objects to a JsonElement
	 */
	private final ConverterService converterService;

	/**
	 * The push service to get the current ODevice
	 */
	private final PushNotificationService pushService;

	/**
	 * The token service
	 */
	private final TokenService tokenService;

	/**
	 * Creates a new resource
	 *  @param converterService The converter service to use
	 * @param schemaService The schema service
	 * @param pushService The push serviceto use
	 * @param configuration The quavilor configuration
	 * @param tokenService The token service to use
	 * @param cachingService The caching service to use
	 */
	@Inject
	public Connect(ConverterService converterService, SchemaService schemaService, TokenService tokenService, QuavilorConfiguration configuration, PushNotificationService pushService, CachingService cachingService) {
		// The caches start empty and are filled only by onSchemaUpdate. A GET before the first
		// update has no cached schema to read.
		schemaService.subscribeOnSchemaUpdate(this);
		this.converterService = converterService;
		this.quavilorConfiguration = configuration;
		this.pushService = pushService;
		this.tokenService = tokenService;
		this.cachingService = cachingService;
	}

	/**
	 * Handle a GET call.
	 *
	 * @param response The current response
	 * @throws RestException On invalid requests
	 */
	public void doGet(Request request, Response response) throws RestException, IOException {
		response.setStatus(200);
		// The same URL returns HTML or JSON depending on Accept, so caches must key on that
		// header.
		response.setHeader(HttpHeader.VARY.asString(), "Accept");

		ByteArrayOutputStream jsonResponse;
		String acceptHeader = request.getHeader(HttpHeader.ACCEPT.asString());
		// Respond with HTML if the client accepts it
		if (acceptHeader != null && acceptHeader.contains(TEXT_HTML)) {
			jsonResponse = generateHTMLResponse(request, response);
		} else {
			jsonResponse = generateJSONResponse(request, response);
		}

		// The ETag covers the whole body, including user, token, device and bloom filter. It
		// therefore differs between clients.
		String etag = cachingService.setETag(response, jsonResponse.toByteArray());

		// A 304 carries no body, so neither the content length nor the bytes are written.
		if (isUnmodified(request, etag)) {
			response.setStatus(304);
			return;
		} else {
			response.setContentLength(jsonResponse.size());
			jsonResponse.writeTo(response.getOutputStream());
			response.getOutputStream().close();
		}
	}

	/**
	 * Generate JSON response and sets all headers
	 *
	 * @param response The case response
	 * @return The stream with the json response
	 */
	private ByteArrayOutputStream generateJSONResponse(Request request, Response response) throws IOException {
		response.setContentType(CONTENT_TYPE_JSON.toString());
		// The schema size is only an initial capacity; the buffer grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(cachedSchema.size());
		PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8.name());
		appendJson(request, response, print);
		return out;
	}

	/**
	 * Generate HTML response and sets all headers
	 *
	 * @param response The case response
	 * @return The stream with the HTML response
	 */
	private ByteArrayOutputStream generateHTMLResponse(Request request, Response response) throws IOException {
		response.setContentType(CONTENT_TYPE_HTML.toString());
		// The extra 100 bytes leave room for the connect script tag and closing tags around the
		// cached parts.
		ByteArrayOutputStream out = new ByteArrayOutputStream(cachedSchema.size() + cachedScript.size() + 100);
		PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8.name());
		// cachedScript already starts with START_TAG and holds every configured script tag. The
		// connect data follows as a text/plain script with id /connect.
		print.print(cachedScript);
		print.print(SCRIPT_TAG_CONNECT);
		appendJson(request, response, print);
		print.print(SCRIPT_END_TAG);
		print.print(END_TAG);
		return out;
	}

	/**
	 * Append a user-Token as a JSON String, if the user is logged in
	 *
	 * @param response The current response for sending cookies
	 * @param print The buffer to append
	 * @return {@code true} if the user is logged in, else {@code false}
	 */
	private boolean appendUser(Request request, Response response, PrintStream print) {
		OUser user = getUser(request, response);
		if (user != null) {
			print.print(JSON_USER);

			Object userObject = converterService.toRepresentation(OObject.class, JsonElement.class, user);
			print.print(userObject.toString().replace("<", "\\u003c"));

			print.print(JSON_TOKEN);
			print.print('"' + tokenService.createSignedUserInfo(user, false).getToken() + '"');
			return true;
		}
		return false;
	}

	/**
	 * Append the current device as a JSON String, if one exists
	 *
	 * @param response The current response for sending cookies
	 * @param print The buffer to append
	 * @return {@code true} if a device was appended, else {@code false}
	 */
	private boolean appendDevice(Request request, Response response, PrintStream print) {
		String device = getDevice(request, response);
		// An empty string stands for "no device": getDevice returns "" when there is no push
		// service or no device.
		if (!Strings.isNullOrEmpty(device)) {
			print.print(JSON_DEVICE);
			print.print(device.replace("<", "\\u003c"));
			return true;
		}
		return false;
	}



	/**
	 * Append the bloom filter, if one is available
	 *
	 * @param print The buffer to append
	 */
	private void appendBloomfilter(PrintStream print) {
		ExpiringBloomFilter<String> bloomFilter = cachingService.getBloomFilter();
		if (bloomFilter != null) {
			print.print(JSON_BLOOMFILTER);
			print.print(BloomFilterConverter.toJson(bloomFilter).toString());
		}
	}

	/**
	 * Append the gzip flag, if enabled and accepted by the browser
	 *
	 * @param request The servlet request
	 * @param print The buffer to append
	 */
	private void appendGzip(Request request, PrintStream print) {
		String encodingHeader = request.getHeader(HttpHeader.ACCEPT_ENCODING.asString());
		// Check if http client supports encoding
		if (encodingHeader != null && quavilorConfiguration.http().gzip() && encodingHeader.contains("gzip")) {
			print.print(JSON_GZIP);
		}
	}


	/**
	 * Write the actual information as JSON
	 *
	 * @param request The current request
	 * @param response The response for sending cookies
	 * @param print The buffer to append
	 */
	private void appendJson(Request request, Response response, PrintStream print) {
		// The schema is always written first and without a comma. Every later prefix starts with
		// its own comma, so the object stays valid whichever parts are left out.
		print.print('{');
		print.print(JSON_SCHEMA);
		print.print(cachedSchema);

		boolean appendUser = appendUser(request, response, print);
		boolean appendDevice = appendDevice(request, response, print);
		// Public caching is allowed only when the body holds nothing client-specific. This must
		// follow appendUser and appendDevice, which decide it.
		boolean isPublic = !appendUser && !appendDevice;

		cachingService.cacheConnectResource(request, response, isPublic);

		// The TTL is written unquoted, as a JSON number.
		print.print(JSON_BLOOMFILTERREFRESH + cachingService.getConnectResourceTTLClient());

		// the websocket url
		String websocket = quavilorConfiguration.websockets().enabled() ? quavilorConfiguration.websockets().url() : null;
		if (websocket != null) {
			print.print(JSON_WEBSOCKET + '"' + websocket + '"');
		}

		appendGzip(request, print);
		appendBloomfilter(print);
		print.print('}');
	}

	/**
	 * Gets the current user object
	 *
	 * @param request The current request
	 * @param response The response for sending cookies
	 * @return The current user object
	 */
	private OUser getUser(Request request, Response response) {
		try {
			UserResult userResult = tokenService.loadUser(request, response);
			return userResult == null ? null : userResult.getUserObject();
		} catch (BadRequest | BadCredentials | Unauthorized e) {
			return null;
		}
	}

	/**
	 * Gets the current device object
	 *
	 * @param request The current request
	 * @param response The response for sending cookies
	 * @return The current device object
	 */
	private String getDevice(Request request, Response response) {
		if (pushService == null) {
			return "";
		}

		ODevice device = pushService.getDevice(request, response);
		return device != null ? converterService.toRepresentation(OObject.class, JsonElement.class, device).toString() : "";
	}

	/**
	 * Generates the cached schema
	 */
	private void generateCachedSchema(List<ClassSpecification> schema) {
		// Closing a ByteArrayOutputStream has no effect, so the stored buffer stays readable after
		// the try block.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8.name());
			// Two classes give "[{...},{...}]", and an empty schema gives "[]".
			String schemaContent = schema.stream().map(ClassSpecification::filtered)
					.map(o -> o.toJson().toString()).collect(Collectors.joining(",", "[", "]"));
			print.print(schemaContent);
			// A new buffer replaces the old one instead of the old one being changed. The volatile
			// write makes it visible to request threads reading it.
			cachedSchema = out;
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Loads the script content, if it is not loaded yet
	 */
	private void generateCachedScript() {
		// Built once only; later schema updates do not reload the script files.
		if (cachedScript == null) {
			QuavilorConfiguration.JSConnect jsConnect = quavilorConfiguration.jsConnect();
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				PrintStream print = new PrintStream(out, false, StandardCharsets.UTF_8.name());
				print.print(START_TAG);
				for (QuavilorConfiguration.JSConnect.ScriptTag scriptTag : jsConnect.scripts()) {
					appendScriptTag(scriptTag, print, out);
				}
				cachedScript = out;
			} catch (IOException e) {
				throw new RuntimeIOException(e);
			}
		}
	}

	/**
	 * Appends the given script file as a script tag to the output state
	 * Currently it only uses scripts read from the file system
	 *
	 * @param scriptTag The scriptTag to generate the script tag from
	 * @param print The output stream for metadata
	 * @param out The output stream for the content
	 * @throws IOException If the script file could not be read
	 */
	private void appendScriptTag(QuavilorConfiguration.JSConnect.ScriptTag scriptTag, PrintStream print, OutputStream out) throws IOException {
		// A null id becomes an empty id attribute, and the token placeholder is always removed.
		String scriptStart = SCRIPT_START_TAG.replace("${id}", StringUtil.nonNull(scriptTag.id()));
		scriptStart = scriptStart.replace("${type}", scriptTag.type());
		scriptStart = scriptStart.replace("${token}", "");
		print.print(scriptStart);
		// print and out write to the same buffer, so the file bytes land between the start and end
		// tags.
		Files.copy(quavilorConfiguration.nodeModules().resolve(scriptTag.path()), out);
		print.append(SCRIPT_END_TAG);
	}

	/**
	 * Update cached values
	 */
	@Override
	public void onSchemaUpdate(Schema schema) {
		generateCachedSchema(schema.getSpecification());
		generateCachedScript();
	}
}
