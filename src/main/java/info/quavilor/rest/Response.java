package info.quavilor.rest;

import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.WritableContext;
import info.quavilor.rest.error.InternalServerError;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The response to a {@link Request}; entities are converted to the format the client accepts.
 */
public class Response extends HttpServletResponseWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(Response.class);

    private final Request request;
    private final ConverterService converterService;

    public Response(HttpServletResponse response, Request request, ConverterService converterService) {
        super(response);
        this.request = request;
        this.converterService = converterService;
    }

    /**
     * Writes the entity in the best format the Accept header allows, with the request as the
     * conversion context. Null writes no body.
     */
    public void sendEntity(Object entity) {
        if (entity == null) {
            return;
        }
        try {
            writeEntity(entity);
        } catch (RestException e) {
            if (entity instanceof RestException) {
                writePlain((RestException) entity);
            } else {
                sendError(e);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the status and the Location header as given.
     */
    public void sendRedirect(int status, String location) throws IOException {
        resetBuffer();
        setStatus(status);
        setHeader(HttpHeader.LOCATION.asString(), location);
    }

    /**
     * Replaces any buffered body with the error and its status; a committed response is left as
     * it is.
     */
    public void sendError(RestException error) {
        if (error.getStatusCode() >= 500) {
            LOG.warn("{} {} failed", request.getMethod(), request.getRequestURI(), error);
        } else {
            LOG.debug("{} {} failed", request.getMethod(), request.getRequestURI(), error);
        }
        if (isCommitted()) {
            return;
        }
        resetBuffer();
        setHeader(HttpHeader.CONTENT_LENGTH.asString(), null);
        setStatus(error.getStatusCode());
        sendEntity(error);
    }

    private void writeEntity(Object entity) throws RestException, IOException {
        EntityType<?> type = request.getRoute() == null ? null : request.getRoute().getMethod().getResponseType();
        if (type == null || !type.getRawType().isInstance(entity)) {
            type = new EntityType<>(entity.getClass());
        }
        MediaType mediaType = negotiate(new ArrayList<>(converterService.getAcceptableMediaTypes(type)));
        if (mediaType == null) {
            throw new InternalServerError("No format is available for " + type);
        }
        setContentType(new MediaType(mediaType, StandardCharsets.UTF_8).toString());

        Writer writer = getEntityWriter();
        converterService.toRepresentation(WritableContext.wrap(request, writer, mediaType), type, entity);
        flush(writer);
    }

    private void writePlain(RestException error) {
        try {
            setContentType("text/plain;charset=utf-8");
            Writer writer = getEntityWriter();
            writer.write(String.valueOf(error.getMessage()));
            flush(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Flushes only a writer of our own; the servlet writer is left buffered so that the response
     * stays uncommitted as long as possible.
     */
    private static void flush(Writer writer) throws IOException {
        if (!(writer instanceof PrintWriter)) {
            writer.flush();
        }
    }

    private Writer getEntityWriter() throws IOException {
        try {
            return getWriter();
        } catch (IllegalStateException e) {
            // the output stream is in use already
            return new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Picks the offered type with the highest quality in the Accept header, the first offered
     * type if the client accepts none of them, or null if nothing is offered.
     */
    private MediaType negotiate(List<MediaType> offered) {
        if (offered.isEmpty()) {
            return null;
        }
        String accept = request.getHeader(HttpHeader.ACCEPT.asString());
        MediaType best = offered.get(0);
        if (accept == null) {
            return best;
        }
        double bestQuality = 0;
        for (MediaType type : offered) {
            double quality = 0;
            for (String range : accept.split(",")) {
                String[] parts = range.trim().split(";");
                String[] name = parts[0].trim().toLowerCase().split("/");
                boolean matches = name[0].equals("*") || name[0].equals(type.getType())
                        && (name.length < 2 || name[1].equals("*") || name[1].equals(type.getSubtype()));
                if (matches) {
                    quality = Math.max(quality, quality(parts));
                }
            }
            if (quality > bestQuality) {
                best = type;
                bestQuality = quality;
            }
        }
        return best;
    }

    private static double quality(String[] parameters) {
        for (int i = 1; i < parameters.length; i++) {
            String parameter = parameters[i].trim();
            if (parameter.startsWith("q=")) {
                try {
                    return Double.parseDouble(parameter.substring(2));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 1;
    }
}
