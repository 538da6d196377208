package info.quavilor.rest.util;

import info.quavilor.common.sample.ResourceSetSample;
import info.quavilor.common.sample.Sample;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * An ordered set of resource URIs, sent as a list of links.
 */
@Sample(ResourceSetSample.class)
public class ResourceSet extends LinkedHashSet<String> {

    public ResourceSet() {
    }

    public ResourceSet(Collection<String> uris) {
        super(uris);
    }
}
