package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.util.Module;

import java.util.Collections;
import java.util.Map;

public class ClassSpecificationSample {

    /**
     * A class with a title, a done flag and a list of tags.
     */
    public static ClassSpecification createSampleObject(Module module) {
        // Each field gets its own number, from 0 to 2, and a type; the list field also passes
        // STRING for its elements, and the class carries a label under the key label.
        return new ClassSpecification(Bucket.OBJECT, BucketSample.createSampleObject(module), null, false, null,
                Map.of("label", "Todo item"),
                new ClassFieldSpecification("title", null, 0, Bucket.STRING, Collections.emptySet()),
                new ClassFieldSpecification("done", null, 1, Bucket.BOOLEAN, Collections.emptySet()),
                new ClassFieldSpecification("tags", null, 2, Bucket.LIST, Collections.emptySet(), Bucket.STRING));
    }
}
