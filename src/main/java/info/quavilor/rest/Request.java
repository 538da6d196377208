package info.quavilor.rest;

import com.google.gson.JsonParseException;

import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.ReadableContext;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;
import info.quavilor.rest.service.RestRouter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.tika.mime.MediaType;

/**
 * A request routed to a REST method. It carries the typed arguments of the route (path, matrix
 * and query arguments plus values set by resources) and serves as the conversion context for its
 * entities.
 */
public class Request extends HttpServletRequestWrapper implements Context {

    private final RestRouter.Route route;
    private final ConverterService converterService;
    private final Map<String, String[]> rawArguments;
    private final Map<String, Object> arguments = new HashMap<>();

    /**
     * @param route        the matched route, or null when the request matched no method
     * @param rawArguments the path and matrix arguments as they appear in the URI
     */
    public Request(HttpServletRequest request, RestRouter.Route route, ConverterService converterService,
                   Map<String, String[]> rawArguments) {
        super(request);
        this.route = route;
        this.converterService = converterService;
        this.rawArguments = rawArguments;
    }

    public RestRouter.Route getRoute() {
        return route;
    }

    /**
     * The typed argument, or null if it is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T getArgument(String name) {
        return (T) arguments.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getArgument(String name, T defaultValue) {
        Object value = arguments.get(name);
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public void setArgument(String name, Object value) {
        arguments.put(name, value);
    }

    /**
     * The present or defaulted arguments; changes write through.
     */
    public Map<String, Object> getArguments() {
        return arguments;
    }

    /**
     * The query parameters plus the raw path and matrix arguments.
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> parameters = new LinkedHashMap<>(super.getParameterMap());
        parameters.putAll(rawArguments);
        return parameters;
    }

    /**
     * Reads the body as the request type of the route, in the format its Content-Type names.
     *
     * @return the entity, or null for an empty body
     */
    @SuppressWarnings("unchecked")
    public <T> T readEntity() throws RestException {
        EntityType<?> type = route == null ? null : route.getMethod().getRequestType();
        if (type == null) {
            throw new InternalServerError("The method declares no request entity.");
        }
        try {
            MediaType mediaType = getContentType() == null ? null : MediaType.parse(getContentType());
            if (mediaType == null) {
                Collection<MediaType> acceptable = converterService.getAcceptableMediaTypes(type);
                mediaType = acceptable.isEmpty() ? MediaType.application("json") : acceptable.iterator().next();
            }
            String charset = mediaType.getParameters().get("charset");
            BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(),
                    charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
            reader.mark(1);
            if (reader.read() < 0) {
                return null;
            }
            reader.reset();

            return (T) converterService.toObject(ReadableContext.wrap(this, reader, mediaType), type);
        } catch (IOException e) {
            throw new BadRequest("The request body cannot be read.", e);
        } catch (JsonParseException | IllegalArgumentException e) {
            throw new BadRequest("The request body is malformed: " + e.getMessage(), e);
        }
    }
}
