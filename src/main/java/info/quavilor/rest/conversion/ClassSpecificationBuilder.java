/*
 * Builds a copy of a ClassSpecification in which only the metadata can be replaced; build takes
 * every other member from the source.
 */
package info.quavilor.rest.conversion;

import java.util.Map;

/**
 * Builds a changed copy of a ClassSpecification.
 */
public class ClassSpecificationBuilder {

    private final ClassSpecification specification;
    private Map<String, String> metadata;

    private ClassSpecificationBuilder(ClassSpecification specification) {
        this.specification = specification;
        // Starting from the source's metadata means build without withMetadata gives a
        // specification equal to the source.
        this.metadata = specification.getMetadata();
    }

    public static ClassSpecificationBuilder from(ClassSpecification specification) {
        return new ClassSpecificationBuilder(specification);
    }

    public ClassSpecificationBuilder withMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
        return this;
    }

    public ClassSpecification build() {
        // getAcl is never null, so the copy keeps the source's ACL rather than falling back to the
        // default.
        return new ClassSpecification(specification.getSuperBucket(), specification.getBucket(), specification.getAcl(),
                specification.isEmbedded(), specification.getValidationCode(), metadata,
                specification.getFields().toArray(new ClassFieldSpecification[0]));
    }
}
