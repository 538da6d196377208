/*
 * A base for REST resources. It applies shared per-request defaults (no-cache headers and a
 * remove_readonly argument) and provides helpers that subclasses call. These helpers list child
 * routes of the current route and read conditional-request headers. If-None-Match values are
 * parsed into versions and compared with a computed ETag to decide on 304 responses. The two date
 * headers are parsed as RFC 1123 values and normalised to UTC local time.
 */
package info.quavilor.server.resource;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.RestServlet;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.PathElement;
import info.quavilor.rest.service.RestMethod;
import info.quavilor.rest.service.RestRouter;
import info.quavilor.rest.util.ResourceSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.DispatcherType;

import org.apache.tika.mime.MediaType;
import org.eclipse.jetty.http.HttpHeader;

public abstract class BaseResource extends RestServlet {

    public static final MediaType CONTENT_TYPE_JSON = new MediaType(MediaType.application("json"), StandardCharsets.UTF_8);
    public static final MediaType CONTENT_TYPE_HTML = new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8);

    @Override
    public void service(Request request, Response response) throws RestException, IOException {
        // Only the initial client dispatch gets the Cache-Control header; forwards, includes and
        // error dispatches leave the response headers alone.
        if (request.getDispatcherType() == DispatcherType.REQUEST) {
            response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "no-cache, no-store, max-age=0");
        }
        // Defaults to true unless a subclass, such as AclResource for admins, already set it.
        if (!request.getArguments().containsKey("remove_readonly")) {
            request.setArgument("remove_readonly", true);
        }
        super.service(request, response);
    }

    /**
     * Collects the URIs of routes exactly one fixed path element below the current method's route
     * whose last element is a literal, not a variable. For example, if the current signature is
     * [a, b, ""], the trailing empty element is dropped to give [a, b]. Then [a, b, c] is listed,
     * while [a, b, {id}] and [a, x, c] are not.
     */
    protected ResourceSet listSubResources(Request request) throws RestException, IOException {

        RestRouter.Route route = request.getRoute();
        List<RestMethod> methods = route.getRouter().getMethods();
        RestMethod method = route.getMethod();

        ResourceSet set = new ResourceSet();

        List<PathElement> fixedSignature = method.getFixedSignature();
        // Expects a non-empty signature; an empty one would fail on the index lookup.
        if (fixedSignature.get(fixedSignature.size()-1).getName().isEmpty()) {
            fixedSignature = fixedSignature.subList(0, fixedSignature.size() - 1);
        }

        outer:
        for (RestMethod m : methods) {
            List<PathElement> s = m.getFixedSignature();
            // The length check guarantees iter2 has an element for every element of iter1.
            if (fixedSignature.size() + 1 == s.size()) {

                Iterator<PathElement> iter1 = fixedSignature.iterator();
                Iterator<PathElement> iter2 = s.iterator();

                while (iter1.hasNext()){
                    PathElement el1 = iter1.next();
                    PathElement el2 = iter2.next();
                    if (el1.getType() == el2.getType() && el1.getName().equals(el2.getName())) {
                       continue;
                    } else {
                        // Any type or name mismatch in the prefix skips this candidate method
                        // entirely.
                        continue outer;
                    }
                }
                if (s.get(s.size() - 1).getType() != PathElement.Type.VARIABLE) {
                    set.add(m.createURI(request.getParameterMap()));
                }
            }
        }

        return set;
    }

    @Override
    public void doCatch(Request request, RuntimeException e) throws RestException {
        super.doCatch(request, e);
    }

    protected info.quavilor.common.typesystem.Version getMatchVersion(Request request) {
        return info.quavilor.common.typesystem.Version.parse(request.getHeader(HttpHeader.IF_MATCH.asString()));
    }

    /**
     * Returns null when the header is absent. A malformed date becomes a BadRequest. A value with
     * offset +0200 is shifted back two hours to UTC.
     */
    protected LocalDateTime getIfUnmodified(Request request) throws BadRequest {
        LocalDateTime ifUnmodified = null;
        String modifiedHeader = request.getHeader(HttpHeader.IF_UNMODIFIED_SINCE.asString());
        if (modifiedHeader != null) {
            try {
                ifUnmodified = OffsetDateTime.parse(modifiedHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .atZoneSameInstant(ZoneOffset.UTC)
                        .toLocalDateTime();
            } catch (DateTimeParseException dateException) {
                throw new BadRequest("If-Unmodified-Since header contains an invalid date.");
            }
        }
        return ifUnmodified;
    }

    /**
     * Same parsing as getIfUnmodified, but a malformed date is treated like an absent header and
     * yields null instead of an error.
     */
    protected LocalDateTime getIfModified(Request request) {
        String modifiedHeader = request.getHeader(HttpHeader.IF_MODIFIED_SINCE.asString());
        LocalDateTime modifiedSince = null;
        if (modifiedHeader != null) {
            try {
                modifiedSince = OffsetDateTime.parse(modifiedHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .atZoneSameInstant(ZoneOffset.UTC)
                        .toLocalDateTime();
            } catch (DateTimeParseException e) {
                // ignore malformed date
            }
        }
        return modifiedSince;
    }

    protected List<info.quavilor.common.typesystem.Version> getNoneMatchVersion(Request request) {
        List<info.quavilor.common.typesystem.Version> versions = new ArrayList<>();
        String header = request.getHeader(HttpHeader.IF_NONE_MATCH.asString());
        if (header != null) {
            // Splits on commas together with any surrounding whitespace, so "a , b" yields the
            // versions "a" and "b".
            for (String vString : header.split("\\s*,\\s*")) {
                versions.add(info.quavilor.common.typesystem.Version.parse(vString));
            }
        }
        return versions;
    }

    /**
     * True only when one of the If-None-Match versions has exactly the string form of the given
     * ETag; without the header, the result is false.
     */
    protected boolean isUnmodified(Request request, String etag) {
        if (request.getHeader(HttpHeader.IF_NONE_MATCH.asString()) != null) {
            List<info.quavilor.common.typesystem.Version> versions = getNoneMatchVersion(request);
            for (info.quavilor.common.typesystem.Version version : versions) {
                if (version.getAsString().equals(etag)) {
                    return true;
                }
            }
        }
        return false;
    }

}
