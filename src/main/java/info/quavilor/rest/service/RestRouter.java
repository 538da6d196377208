/*
 * Dispatches each request by path first, then by verb. handle splits the path below the context
 * path into segments, and findMatch picks the best route for the verb using Route.match and
 * Route.compareTo. readArguments then converts the template, matrix and query arguments onto a
 * REST Request, and the REST Request and Response go to the wrapped handler. When the path is
 * known but the verb is not, handle answers by itself with an Allow header. Routes are appended by
 * addAll and afterwards only read; the converter service is fetched from the module on first use.
 */
package info.quavilor.rest.service;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.RestServlet;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * Routes requests inside the API context to the REST methods of the spec. A path segment matches
 * fixed segments before regex segments before variables before a wildcard. The path and query
 * arguments are converted to their declared types before the wrapped handler runs the servlet; a
 * missing or malformed argument is answered with 400 and a path without the requested verb with
 * 405. Unknown paths are left to the next handler.
 */
public class RestRouter extends HandlerWrapper {

    private final Module module;
    /**
     * Copy-on-write, so a request iterating the routes sees a fixed snapshot while addAll appends;
     * the list keeps registration order, which also breaks ties between equally ranked matches.
     */
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private volatile ConverterService converterService;

    public RestRouter(Module module) {
        this.module = module;
    }

    public void addAll(MethodGroup group) {
        for (RestMethod method : group) {
            routes.add(new Route(method));
        }
    }

    /**
     * All routed methods in registration order.
     */
    public List<RestMethod> getMethods() {
        // A new list on each call; changing it leaves the routes untouched.
        List<RestMethod> methods = new ArrayList<>();
        for (Route route : routes) {
            methods.add(route.method);
        }
        return methods;
    }

    @Override
    public void handle(String target, org.eclipse.jetty.server.Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
        if (baseRequest.isHandled()) {
            return;
        }
        List<String> segments = getSegments(baseRequest);
        String verb = request.getMethod();
        Match match = findMatch(segments, verb);
        // A HEAD request with no HEAD route is served by the GET route for the same path.
        if (match == null && "HEAD".equals(verb)) {
            match = findMatch(segments, "GET");
        }

        if (match == null) {
            // Collects the verbs of every route whose path matches, whatever its verb; the TreeSet
            // sorts them and drops duplicates, so GET and PUT on the path give "GET, HEAD,
            // OPTIONS, PUT".
            TreeSet<String> allowed = new TreeSet<>();
            for (Route route : routes) {
                if (route.match(segments) != null) {
                    allowed.add(route.method.getAction());
                }
            }
            // No route knows this path at all, so the request stays unhandled for the next
            // handler.
            if (allowed.isEmpty()) {
                return;
            }
            if (allowed.contains("GET")) {
                allowed.add("HEAD");
            }
            allowed.add("OPTIONS");
            baseRequest.setHandled(true);
            response.setHeader(HttpHeader.ALLOW.asString(), String.join(", ", allowed));
            // An OPTIONS request without its own route is answered 204 with only the Allow header;
            // any other verb gets 405 through the REST error response, built on a request with a
            // null route.
            if ("OPTIONS".equals(verb)) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                Request restRequest = new Request(request, null, getConverterService(), Collections.emptyMap());
                new Response(response, restRequest, getConverterService()).sendError(
                        new RestException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The method " + verb + " is not allowed on this resource."));
            }
            return;
        }

        // Filled by readArguments with the raw strings the client actually sent, in signature
        // order; defaults are converted but not recorded here.
        Map<String, String[]> rawArguments = new LinkedHashMap<>();
        Request restRequest = new Request(request, match.route, getConverterService(), rawArguments);
        Response restResponse = new Response(response, restRequest, getConverterService());
        // Marked handled before the arguments are read, so a 400 for a bad argument ends the
        // request here rather than falling through to later handlers.
        baseRequest.setHandled(true);
        try {
            readArguments(match, segments, restRequest, rawArguments);
        } catch (RestException e) {
            restResponse.sendError(e);
            return;
        }
        // Passes the REST wrappers, not the originals, so the wrapped handler finds the route and
        // the converted arguments on the request.
        super.handle(target, baseRequest, restRequest, restResponse);
    }

    /**
     * Among the routes of this verb whose path matches, keeps the one compareTo ranks first; on a
     * tie the strict < keeps the earlier-registered route. For "/db/list", "/db/list" beats
     * "/db/:bucket" because the second segment ranks 0 against 2.
     */
    private Match findMatch(List<String> segments, String verb) {
        Match best = null;
        for (Route route : routes) {
            if (route.method.getAction().equals(verb)) {
                String[] values = route.match(segments);
                if (values != null && (best == null || route.compareTo(best.route) < 0)) {
                    best = new Match(route, values);
                }
            }
        }
        return best;
    }

    private void readArguments(Match match, List<String> segments, Request request, Map<String, String[]> rawArguments)
            throws RestException {
        // segment counts the elements that consume a path segment, so it indexes both match.values
        // and segments; starting at -1 makes the first such element index 0.
        int segment = -1;
        for (PathElement element : match.route.method.getPathSignature()) {
            String raw;
            switch (element.getType()) {
                case PATH:
                    segment++;
                    continue;
                case VARIABLE:
                case REGEX:
                case WILDCARD:
                    segment++;
                    raw = match.values[segment];
                    break;
                case MATRIX:
                    // A matrix element reads from the segment counted last, which is the segment
                    // it follows in the template; a segment without that parameter gives null.
                    raw = matrix(segments.get(segment)).get(element.getName());
                    break;
                default:
                    raw = request.getParameter(element.getName());
                    break;
            }
            // A value sent by the client wins over a default; a missing optional argument without
            // a default stays unset, and a missing required one fails with 400.
            if (raw != null) {
                rawArguments.put(element.getName(), new String[]{raw});
            } else if (element.getDefaultValue() != null) {
                raw = element.getDefaultValue();
            } else if (element.isOptional()) {
                continue;
            } else {
                throw new BadRequest("The required argument " + element.getName() + " is missing.");
            }
            request.setArgument(element.getName(), convert(request, element, raw));
        }
    }

    /**
     * A String argument is returned unconverted. Any other type goes to the converter service, and
     * a RestException or RuntimeException from it becomes a 400 naming the argument and its raw
     * value, e.g. "abc" for an Integer parameter.
     */
    private Object convert(Request request, PathElement element, String raw) throws BadRequest {
        if (element.getValueType() == String.class) {
            return raw;
        }
        try {
            return getConverterService().toObject(request, element.getValueType(), raw);
        } catch (RestException | RuntimeException e) {
            throw new BadRequest("The argument " + element.getName() + " has an invalid value: " + raw, e);
        }
    }

    private ConverterService getConverterService() {
        if (converterService == null) {
            converterService = module.moduleInstance(ConverterService.class);
        }
        return converterService;
    }

    /**
     * The raw segments of the request path below the context path, with their matrix parameters.
     */
    private static List<String> getSegments(org.eclipse.jetty.server.Request baseRequest) {
        // skip counts the context path's segments: "/api" splits into ["", "api"], so skip is 1
        // and "/api/db/x" yields ["db", "x"].
        String path = baseRequest.getHttpURI().getPath();
        String contextPath = baseRequest.getContextPath();
        int skip = contextPath == null || contextPath.isEmpty() || contextPath.equals("/")
                ? 0 : contextPath.split("/", -1).length - 1;
        List<String> segments = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so "/db/" yields ["db", ""] and a trailing
        // slash stays significant for matching.
        String[] parts = (path == null ? "/" : path).split("/", -1);
        for (int i = 1 + skip; i < parts.length; i++) {
            segments.add(parts[i]);
        }
        // The context path itself without a trailing slash yields no parts, so it is treated like
        // the root segment "".
        if (segments.isEmpty()) {
            segments.add("");
        }
        return segments;
    }

    private static String value(String segment) {
        int semicolon = segment.indexOf(';');
        return decode(semicolon < 0 ? segment : segment.substring(0, semicolon));
    }

    /**
     * Parses the parameters after the first ';', e.g. "x;v=2;all" gives {v=2, all=""}; a repeated
     * name keeps its last value.
     */
    private static Map<String, String> matrix(String segment) {
        Map<String, String> parameters = new HashMap<>();
        String[] parts = segment.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            parameters.put(decode(eq < 0 ? parts[i] : parts[i].substring(0, eq)), eq < 0 ? "" : decode(parts[i].substring(eq + 1)));
        }
        return parameters;
    }

    private static String decode(String text) {
        try {
            // '+' is escaped first, so it stays a literal plus instead of becoming URLDecoder's
            // space: "a+b%20c" decodes to "a+b c".
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a stray '%' is taken literally
            return text;
        }
    }

    private static int rank(PathElement.Type type) {
        switch (type) {
            case PATH:
                return 0;
            case REGEX:
                return 1;
            case VARIABLE:
                return 2;
            default:
                return 3;
        }
    }

    private static final class Match {
        final Route route;
        final String[] values;

        Match(Route route, String[] values) {
            this.route = route;
            this.values = values;
        }
    }

    /**
     * A routed method together with the servlet that serves it.
     */
    public class Route {

        private final RestMethod method;
        private final List<PathElement> fixed;
        private final RestServlet servlet;

        /**
         * Creates the servlet now, so that the services it needs exist before the server starts
         * and initialises the services created so far.
         */
        Route(RestMethod method) {
            this.method = method;
            this.fixed = method.getFixedSignature();
            this.servlet = module.moduleInstance(method.getServletClass());
        }

        public RestRouter getRouter() {
            return RestRouter.this;
        }

        public RestMethod getMethod() {
            return method;
        }

        public RestServlet getServlet() {
            return servlet;
        }

        /**
         * The decoded segment values per fixed element, or null if the path does not match.
         */
        String[] match(List<String> segments) {
            // values[i] holds the decoded segment for fixed element i; segments are checked in
            // order, and the first mismatch returns null.
            String[] values = new String[fixed.size()];
            for (int i = 0; i < fixed.size(); i++) {
                PathElement element = fixed.get(i);
                if (element.getType() == PathElement.Type.WILDCARD) {
                    if (i >= segments.size()) {
                        return null;
                    }
                    values[i] = decode(String.join("/", segments.subList(i, segments.size())));
                    return values;
                }
                if (i >= segments.size()) {
                    return null;
                }
                String value = value(segments.get(i));
                switch (element.getType()) {
                    case PATH:
                        if (!element.getName().equals(value)) {
                            return null;
                        }
                        break;
                    case REGEX:
                        if (!element.pattern.matcher(value).matches()) {
                            return null;
                        }
                        break;
                    // Any other element, such as a variable, accepts any non-empty segment, so
                    // "/db//x" does not bind an empty name.
                    default:
                        if (value.isEmpty()) {
                            return null;
                        }
                }
                values[i] = value;
            }
            // Without a wildcard, the path must have exactly as many segments as the template, so
            // "/db/a/" does not match "/db/:bucket".
            return fixed.size() == segments.size() ? values : null;
        }

        /**
         * Orders routes by precedence, segment by segment.
         */
        int compareTo(Route other) {
            for (int i = 0; i < Math.min(fixed.size(), other.fixed.size()); i++) {
                int cmp = Integer.compare(rank(fixed.get(i).getType()), rank(other.fixed.get(i).getType()));
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        }
    }
}
