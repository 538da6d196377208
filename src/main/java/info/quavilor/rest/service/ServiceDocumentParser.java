/*
 * Builds method groups from spec text line by line. parse tracks the current package, group and
 * method, and hands every line that starts neither a group nor a method to parseAttribute for the
 * current method. parseMethod turns the template into path elements through parseTemplate and
 * split; attribute lines then add parameters, headers, entity types and status texts to the same
 * method. Tokens lexes every line, and resolveClass and resolveServlet turn names into classes.
 * Operation ids are kept in the instance, so one parser reused across files also rejects ids
 * repeated between files.
 */
package info.quavilor.rest.service;

import info.quavilor.rest.RestServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads the line-based {@code .rest} spec files from the classpath.
 *
 * <pre>
 * # comment
 * package info.quavilor.server.resource
 * group Objects Read and write single objects
 * GET /db/:bucket/:oid loadObject db.DbBucketOid
 *   summary Loads one object
 *   doc A longer description line
 *   path bucket Bucket The bucket name
 *   matrix v? Integer =1 A matrix parameter of the preceding segment
 *   query start Integer =0 Index of the first entry
 *   header If-None-Match String Versions the client already holds
 *   in OObject
 *   out List&lt;OObject&gt;
 *   status 200 The object
 * </pre>
 *
 * Templates consist of fixed segments, {@code :name} variables, {@code {name:regex}} segments and a
 * final {@code *name} wildcard; {@code ;name} after a segment declares a matrix parameter and a
 * trailing slash is significant. Type names resolve through the given type table, then as class
 * names.
 */
public class ServiceDocumentParser {

    private final Map<String, Class<?>> types;
    private final Set<String> operationIds = new HashSet<>();

    public ServiceDocumentParser(Map<String, Class<?>> types) {
        this.types = types;
    }

    /**
     * Parses one spec file, e.g. {@code "/crud.rest"}, into its method groups.
     *
     * @throws IllegalArgumentException if the file is missing or malformed
     */
    public List<MethodGroup> parse(String resource) {
        // A name without a leading '/' is resolved relative to this class's package, as
        // Class.getResourceAsStream does.
        InputStream in = ServiceDocumentParser.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalArgumentException("REST spec " + resource + " is not on the classpath.");
        }
        List<MethodGroup> groups = new ArrayList<>();
        // package, group and method carry context to the following lines; a package stays in force
        // across groups until the next package line.
        String packageName = null;
        MethodGroup group = null;
        RestMethod method = null;
        int lineNumber = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                Tokens tokens = new Tokens(line);
                // Skips blank lines and lines whose first visible character is '#'.
                if (tokens.atEnd() || line.trim().startsWith("#")) {
                    continue;
                }
                String keyword = tokens.next();
                try {
                    if (keyword.equals("package")) {
                        packageName = tokens.next();
                    } else if (keyword.equals("group")) {
                        group = new MethodGroup(tokens.next(), tokens.rest());
                        groups.add(group);
                        // A new group clears the current method, so attribute lines before its
                        // first method are rejected.
                        method = null;
                    } else if (keyword.matches("[A-Z]+")) {
                        if (group == null) {
                            throw new IllegalArgumentException("method outside of a group");
                        }
                        method = parseMethod(keyword, tokens, packageName);
                        group.add(method);
                    } else if (method == null) {
                        throw new IllegalArgumentException("'" + keyword + "' outside of a method");
                    } else {
                        parseAttribute(method, keyword, tokens);
                    }
                } catch (IllegalArgumentException e) {
                    // Every IllegalArgumentException from the line, including
                    // NumberFormatException from a status code and PatternSyntaxException from a
                    // regex segment, is rethrown with the resource name and the spec line number
                    // prefixed.
                    throw new IllegalArgumentException(resource + ":" + lineNumber + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read REST spec " + resource, e);
        }
        return groups;
    }

    private RestMethod parseMethod(String verb, Tokens tokens, String packageName) {
        // The verb line holds the template, the operation id and the servlet class name, in that
        // order; a missing token fails in Tokens.next.
        String template = tokens.next();
        String name = tokens.next();
        Class<? extends RestServlet> servlet = resolveServlet(tokens.next(), packageName);
        if (!operationIds.add(name)) {
            throw new IllegalArgumentException("duplicate operation id " + name);
        }
        RestMethod method = new RestMethod(name, verb, servlet);
        parseTemplate(method.pathSignature, template);
        return method;
    }

    private void parseAttribute(RestMethod method, String keyword, Tokens tokens) {
        switch (keyword) {
            case "summary":
                method.description = tokens.rest();
                break;
            case "doc":
                method.longDescription.add(tokens.rest());
                break;
            case "path": {
                // A path line only types and describes an argument the template declared, e.g.
                // "path bucket Bucket The bucket name" for ":bucket".
                PathElement element = find(method, tokens.next(), false);
                element.valueType = resolveClass(tokens.nextType());
                element.description = tokens.rest();
                break;
            }
            case "matrix":
            case "query": {
                String name = tokens.next();
                // A trailing '?' marks the parameter optional and is not part of its name.
                boolean optional = name.endsWith("?");
                if (optional) {
                    name = name.substring(0, name.length() - 1);
                }
                PathElement element;
                if (keyword.equals("matrix")) {
                    // A matrix parameter must already be declared in the template after its
                    // segment; a query parameter is created here and appended to the signature.
                    element = find(method, name, true);
                } else {
                    element = new PathElement(PathElement.Type.QUERY, name, null);
                    if (method.getArguments().containsKey(name)) {
                        throw new IllegalArgumentException("duplicate argument " + name);
                    }
                    method.pathSignature.add(element);
                }
                element.valueType = resolveClass(tokens.nextType());
                // peek yields "" at the line end, so the default is optional. "query start Integer
                // =0 Index of the first entry" gives type Integer, default "0" and description
                // "Index of the first entry"; a default alone also makes the parameter optional.
                if (tokens.peek().startsWith("=")) {
                    element.defaultValue = tokens.next().substring(1);
                }
                element.optional = optional || element.defaultValue != null;
                element.description = tokens.rest();
                break;
            }
            case "header": {
                String name = tokens.next();
                method.requestHeader.put(name, new HeaderElement(name, resolveClass(tokens.nextType()), tokens.rest()));
                break;
            }
            case "in":
                method.requestType = parseEntityType(tokens.nextType());
                break;
            case "out":
                method.responseType = parseEntityType(tokens.nextType());
                break;
            case "status":
                method.expectedResults.put(Integer.parseInt(tokens.next()), tokens.rest());
                break;
            default:
                throw new IllegalArgumentException("unknown keyword " + keyword);
        }
    }

    /**
     * Finds a template argument by name: with matrix true only MATRIX elements qualify, otherwise
     * any non-matrix element such as a variable; fixed segments and query elements never qualify.
     */
    private static PathElement find(RestMethod method, String name, boolean matrix) {
        for (PathElement element : method.pathSignature) {
            boolean isMatrix = element.getType() == PathElement.Type.MATRIX;
            if (element.getName().equals(name) && element.getType() != PathElement.Type.PATH
                    && element.getType() != PathElement.Type.QUERY && isMatrix == matrix) {
                return element;
            }
        }
        throw new IllegalArgumentException("the template declares no " + (matrix ? "matrix parameter " : "path argument ") + name);
    }

    /**
     * Splits a template like {@code /db/:bucket;v/{name:[a-z]+}/*rest} into path elements.
     */
    private static void parseTemplate(List<PathElement> signature, String template) {
        if (!template.startsWith("/")) {
            throw new IllegalArgumentException("template must start with /: " + template);
        }
        List<String> segments = split(template.substring(1), '/');
        for (int i = 0; i < segments.size(); i++) {
            List<String> parts = split(segments.get(i), ';');
            String head = parts.get(0);
            boolean last = i == segments.size() - 1;
            // An empty segment is allowed only as the last one and without matrix parameters: "/"
            // and "/db/" end in a PATH element with an empty name, while "/db//x" is rejected.
            if (head.isEmpty() && (!last || parts.size() > 1)) {
                throw new IllegalArgumentException("empty segment in " + template);
            }
            if (head.startsWith(":")) {
                signature.add(new PathElement(PathElement.Type.VARIABLE, head.substring(1), null));
            } else if (head.startsWith("*")) {
                if (!last) {
                    throw new IllegalArgumentException("a wildcard must be the last segment: " + template);
                }
                signature.add(new PathElement(PathElement.Type.WILDCARD, head.substring(1), null));
            } else if (head.startsWith("{") && head.endsWith("}") && head.indexOf(':') > 0) {
                int colon = head.indexOf(':');
                signature.add(new PathElement(PathElement.Type.REGEX, head.substring(1, colon),
                        Pattern.compile(head.substring(colon + 1, head.length() - 1))));
            } else {
                // Anything else, including "{x}" without a colon, is a literal segment.
                signature.add(new PathElement(PathElement.Type.PATH, head, null));
            }
            for (String matrix : parts.subList(1, parts.size())) {
                signature.add(new PathElement(PathElement.Type.MATRIX, matrix, null));
            }
        }
    }

    /**
     * Splits at the separator, ignoring separators inside braces.
     */
    private static List<String> split(String text, char separator) {
        // Always returns at least one part and keeps empty ones: "a//b" gives [a, "", b] and "a/"
        // gives [a, ""]. depth lets a regex such as "{p:a/b}" contain the separator.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private EntityType<?> parseEntityType(String text) {
        // Only the outermost level of arguments is kept: "Map<String,List<X>>" gives Map with
        // [String, List], the inner <X> being dropped by resolveRaw.
        int open = text.indexOf('<');
        if (open < 0) {
            return new EntityType<>(resolveClass(text));
        }
        if (!text.endsWith(">")) {
            throw new IllegalArgumentException("malformed type " + text);
        }
        List<Class<?>> arguments = new ArrayList<>();
        int depth = 0;
        int start = open + 1;
        // Scans between the outer brackets; a comma inside nested brackets belongs to the nested
        // type.
        for (int i = start; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                arguments.add(resolveRaw(text.substring(start, i)));
                start = i + 1;
            }
        }
        arguments.add(resolveRaw(text.substring(start, text.length() - 1)));
        return new EntityType<>(resolveClass(text.substring(0, open)), arguments.toArray(new Class<?>[0]));
    }

    private Class<?> resolveRaw(String text) {
        int open = text.indexOf('<');
        return resolveClass((open < 0 ? text : text.substring(0, open)).trim());
    }

    /**
     * Looks in the type table first, then tries the name as given and with "java.lang." prefixed,
     * so "Integer" resolves to java.lang.Integer unless the table maps it.
     */
    private Class<?> resolveClass(String name) {
        Class<?> cls = types.get(name);
        if (cls != null) {
            return cls;
        }
        for (String candidate : new String[]{name, "java.lang." + name}) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        throw new IllegalArgumentException("unknown type " + name);
    }

    private static Class<? extends RestServlet> resolveServlet(String name, String packageName) {
        Class<?> cls = null;
        // The package-relative name is tried before the name as given: "db.DbBucketOid" under
        // package info.quavilor.server.resource is first looked up as
        // info.quavilor.server.resource.db.DbBucketOid.
        for (String candidate : packageName == null ? new String[]{name} : new String[]{packageName + "." + name, name}) {
            try {
                cls = Class.forName(candidate);
                break;
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        // A class that exists but is no RestServlet is rejected like an unknown one.
        if (cls == null || !RestServlet.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException("unknown servlet class " + name);
        }
        return cls.asSubclass(RestServlet.class);
    }

    /**
     * Whitespace-separated tokens of one line.
     */
    private static final class Tokens {
        private final String line;
        /**
         * Index of the next token's first character, or line.length() at the end; the constructor
         * and next keep it past any whitespace.
         */
        private int pos;

        Tokens(String line) {
            this.line = line;
            skipSpace();
        }

        boolean atEnd() {
            return pos >= line.length();
        }

        String peek() {
            int start = pos;
            // Returns "" instead of throwing at the end and restores pos, so nothing is consumed.
            String token = atEnd() ? "" : next();
            pos = start;
            return token;
        }

        String next() {
            if (atEnd()) {
                throw new IllegalArgumentException("line ends early: " + line.trim());
            }
            int start = pos;
            while (pos < line.length() && !Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
            String token = line.substring(start, pos);
            skipSpace();
            return token;
        }

        /**
         * A type name; a generic type may contain spaces, e.g. {@code Map<String, Bucket>}.
         */
        String nextType() {
            StringBuilder type = new StringBuilder(next());
            // Joins tokens until the angle brackets balance, dropping the spaces: "Map<String,"
            // and "Bucket>" become "Map<String,Bucket>". An unclosed type runs into next's
            // line-ends-early error.
            while (count(type, '<') > count(type, '>')) {
                type.append(next());
            }
            return type.toString();
        }

        String rest() {
            // Consumes the rest of the line, which is "" when nothing is left.
            String rest = line.substring(pos).trim();
            pos = line.length();
            return rest;
        }

        private void skipSpace() {
            while (pos < line.length() && Character.isWhitespace(line.charAt(pos))) {
                pos++;
            }
        }

        private static int count(CharSequence text, char c) {
            return (int) text.chars().filter(ch -> ch == c).count();
        }
    }
}
