/*
 * Base for OAuth endpoints that answer with an HTML page instead of plain JSON. generateResponse
 * builds a script holding a "response" variable with the status, headers and entity, then appends
 * the configured OAuth script read from the node modules directory. errorResponse maps any failure
 * to a RestException, logs it, converts it to JSON and renders it through the same page.
 */
package info.quavilor.server.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.Response;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.error.ServiceUnavailable;
import info.quavilor.server.services.TokenService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CompletionException;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.RuntimeIOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthResource extends AclResource {

  private static final String START_TAG = "<!DOCTYPE html><html><head><script>";
  private static final String END_TAG = "</script></head><body></body></html>";
  private static final Logger LOG = LoggerFactory.getLogger(OAuthResource.class);

  protected final ConverterService converterService;
  protected final QuavilorConfiguration configuration;

  protected OAuthResource(TokenService tokenService, ConverterService converterService,
      QuavilorConfiguration configuration) {
    super(tokenService);
    this.converterService = converterService;
    this.configuration = configuration;
  }

  /**
   * Unwraps a single CompletionException layer so the real cause decides the status code.
   */
  protected void errorResponse(Throwable throwable, Response response) {
    if (throwable instanceof CompletionException) {
      throwable = throwable.getCause();
    }
    RestException e = RestException.of(throwable);

    // Client errors and remote failures are logged at debug level; local internal or unavailable
    // errors are logged as warnings.
    if (!(e instanceof InternalServerError || e instanceof ServiceUnavailable) || e.isRemote()) {
      LOG.debug("oAuth provider error", e);
    } else {
      LOG.warn("Unexpected oAuth error", e);
    }
    JsonObject header = new JsonObject();
    JsonElement eValue = converterService.toRepresentation(RestException.class,
        JsonElement.class,
        e);
    generateResponse(response, e.getStatusCode(), header, eValue);
  }

  protected void generateResponse(Response response, int status, JsonObject headers,
      JsonElement entity) {
    // The page itself is HTML, while the headers embedded in the script declare the entity as
    // JSON.
    response.setHeader(HttpHeader.CONTENT_TYPE.asString(), CONTENT_TYPE_HTML.toString());
    headers.addProperty(HttpHeader.CONTENT_TYPE.asString(), CONTENT_TYPE_JSON.toString());

    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      PrintStream print = new PrintStream(out, false, "utf-8");
      JsonObject oAuthResponse = new JsonObject();
      oAuthResponse.addProperty("status", status);
      oAuthResponse.add("headers", headers);
      // The entity is stored as a JSON string, not a nested object, so the script must parse it
      // again.
      oAuthResponse.addProperty("entity", entity.toString());

      print.print(START_TAG);
      print.print("var response = " + oAuthResponse.toString().replace("<", "\\u003c") + ";");
      QuavilorConfiguration.JSConnect.ScriptTag oAuthScript = configuration.jsConnect().oauth();
      // The script bytes are written straight into the buffer between the two prints; PrintStream
      // passes each print through to the buffer at once, so the order on the page holds.
      Files.copy(configuration.nodeModules().resolve(oAuthScript.path()), out);
      print.print(END_TAG);
      // The whole page is buffered and then written to the response in one step.
      out.writeTo(response.getOutputStream());
    } catch (IOException e) {
      throw new RuntimeIOException(e);
    }
  }

}
