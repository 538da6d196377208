package info.quavilor.rest.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The REST API of the server: the method groups of all loaded spec files.
 */
public class Spec implements Iterable<MethodGroup> {

    private final List<MethodGroup> groups = new ArrayList<>();

    public void add(MethodGroup group) {
        groups.add(group);
    }

    @Override
    public Iterator<MethodGroup> iterator() {
        return Collections.unmodifiableList(groups).iterator();
    }
}
