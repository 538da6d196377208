package info.quavilor.rest.service;

import info.quavilor.rest.RestServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.URIUtil;

/**
 * One operation of the REST API: an HTTP verb on a path template, served by a servlet class.
 */
public class RestMethod {

    private final String name;
    private final String action;
    private final Class<? extends RestServlet> servletClass;
    final List<PathElement> pathSignature = new ArrayList<>();
    final List<String> longDescription = new ArrayList<>();
    final Map<String, HeaderElement> requestHeader = new LinkedHashMap<>();
    final Map<Integer, String> expectedResults = new LinkedHashMap<>();
    String description;
    EntityType<?> requestType;
    EntityType<?> responseType;

    RestMethod(String name, String action, Class<? extends RestServlet> servletClass) {
        this.name = name;
        this.action = action;
        this.servletClass = servletClass;
    }

    /**
     * The operation id, unique within the API.
     */
    public String getName() {
        return name;
    }

    /**
     * The HTTP verb in upper case.
     */
    public String getAction() {
        return action;
    }

    public Class<? extends RestServlet> getServletClass() {
        return servletClass;
    }

    public String getDescription() {
        return description;
    }

    public String[] getLongDescription() {
        return longDescription.toArray(new String[0]);
    }

    /**
     * All elements: the segments in order, each matrix parameter after its segment, then the
     * query parameters.
     */
    public List<PathElement> getPathSignature() {
        return Collections.unmodifiableList(pathSignature);
    }

    /**
     * The segments only; a trailing slash is a final PATH element with an empty name.
     */
    public List<PathElement> getFixedSignature() {
        List<PathElement> fixed = new ArrayList<>();
        for (PathElement element : pathSignature) {
            if (element.getType() != PathElement.Type.MATRIX && element.getType() != PathElement.Type.QUERY) {
                fixed.add(element);
            }
        }
        return fixed;
    }

    /**
     * The named arguments (path, matrix and query) by name.
     */
    public Map<String, PathElement> getArguments() {
        Map<String, PathElement> arguments = new LinkedHashMap<>();
        for (PathElement element : pathSignature) {
            if (element.getType() != PathElement.Type.PATH) {
                arguments.put(element.getName(), element);
            }
        }
        return arguments;
    }

    public Map<String, HeaderElement> getRequestHeader() {
        return Collections.unmodifiableMap(requestHeader);
    }

    /**
     * The request body type, or null when the method takes no body.
     */
    public EntityType<?> getRequestType() {
        return requestType;
    }

    /**
     * The response body type, or null when the method sends none.
     */
    public EntityType<?> getResponseType() {
        return responseType;
    }

    /**
     * Status codes and their descriptions.
     */
    public Map<Integer, String> getExpectedResults() {
        return Collections.unmodifiableMap(expectedResults);
    }

    /**
     * Builds this method's path relative to the API base, filling path arguments from the given
     * parameters; an argument without a value keeps its template form.
     */
    public String createURI(Map<String, String[]> parameters) {
        StringBuilder uri = new StringBuilder();
        for (PathElement element : getFixedSignature()) {
            uri.append('/');
            if (element.getType() == PathElement.Type.PATH) {
                uri.append(element.getName());
            } else {
                String[] values = parameters.get(element.getName());
                if (values != null && values.length > 0) {
                    uri.append(URIUtil.encodePath(values[0]));
                } else {
                    uri.append(':').append(element.getName());
                }
            }
        }
        return uri.length() == 0 ? "/" : uri.toString();
    }

    @Override
    public String toString() {
        return action + " " + createURI(Collections.emptyMap()) + " (" + name + ")";
    }
}
