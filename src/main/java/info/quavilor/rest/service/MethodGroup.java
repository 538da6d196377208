/*
 * Holds a named, described list of REST methods in the order they were added. Code in the same
 * package fills it through add, while outside callers can only read the name and description and
 * iterate.
 */
package info.quavilor.rest.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of REST methods, e.g. all methods of one spec section.
 */
public class MethodGroup implements Iterable<RestMethod> {

    private final String name;
    private final String description;
    private final List<RestMethod> methods = new ArrayList<>();

    MethodGroup(String name, String description) {
        this.name = name;
        this.description = description;
    }

    void add(RestMethod method) {
        methods.add(method);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Iterator<RestMethod> iterator() {
        // Iterating goes through an unmodifiable view, so a caller's Iterator.remove throws
        // UnsupportedOperationException instead of changing the group.
        return Collections.unmodifiableList(methods).iterator();
    }
}
