/*
 * Applies each schema change to every registered SchemaMutator implementation in turn, so all
 * backends receive the same sequence of mutations. The constructor builds the delegate list once
 * from the registry's implementation names. Each public method then loops over that list and
 * passes its arguments through unchanged. Nothing is collected or merged here; every delegate is
 * handed the same schema list.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.pluggable.SchemaMutator;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaMutatorMediator implements SchemaMutator {

    /**
     * Order follows the iteration order of the name set returned by the registry, and that order
     * decides which backend is mutated first. Assigned only in the constructor.
     */
    private List<SchemaMutator> delegates;

    @Inject
    public SchemaMutatorMediator(final QuavilorRegistry registry) {
        Set<String> availableImplementations = registry.getAvailableImplementations(SchemaMutator.class);
        // Sized to the number of names. With no implementations the list is empty and every
        // mutation method does nothing.
        delegates = new ArrayList<>(availableImplementations.size());
        for (String availableImplementation : availableImplementations) {
            delegates.add(registry.getImplementation(SchemaMutator.class, availableImplementation));
        }
    }

    @Override
    public void mutate(final List<ClassSpecification> schema, final SchemaUpdate update) throws SchemaNotCompatible {
        // A SchemaNotCompatible thrown by one delegate ends the loop. Delegates earlier in the
        // list have already applied the change, later ones are not called, and nothing here undoes
        // the earlier work. The same holds for every method below.
        for (SchemaMutator delegate : delegates) {
            delegate.mutate(schema, update);
        }
    }

    @Override
    public void createClass(final List<ClassSpecification> schema, final ClassSpecification specification) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.createClass(schema, specification);
        }
    }

    @Override
    public void dropClass(final List<ClassSpecification> schema, final Bucket bucket) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.dropClass(schema, bucket);
        }
    }

    @Override
    public void dropNativeClass(final List<ClassSpecification> schema, final Bucket nativeBucket) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            // Native buckets are passed through like regular ones; any difference in handling is
            // decided by each delegate.
            delegate.dropNativeClass(schema, nativeBucket);
        }
    }

    @Override
    public void updateAcl(final List<ClassSpecification> schema, final Bucket bucket, final BucketAcl acl) throws SchemaNotCompatible {
        // ACL changes are forwarded like structural ones, so each backend receives the same bucket
        // and ACL object.
        for (SchemaMutator delegate : delegates) {
            delegate.updateAcl(schema, bucket, acl);
        }
    }

    @Override
    public void updateValidationCode(final List<ClassSpecification> schema, final Bucket bucket, final String validationCode) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.updateValidationCode(schema, bucket, validationCode);
        }
    }

    @Override
    public void updateMetadata(final List<ClassSpecification> schema, final Bucket bucket, final Map<String, String> metadata) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.updateMetadata(schema, bucket, metadata);
        }
    }

    @Override
    public void updateFieldMetadata(final List<ClassSpecification> schema, final Bucket bucket, final String name, final Map<String, String> metadata) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.updateFieldMetadata(schema, bucket, name, metadata);
        }
    }

    @Override
    public void createField(final List<ClassSpecification> schema, final Bucket bucket, final ClassFieldSpecification field) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.createField(schema, bucket, field);
        }
    }

    @Override
    public void renameField(final List<ClassSpecification> schema, final Bucket bucket, final String oldName, final String newName) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.renameField(schema, bucket, oldName, newName);
        }
    }

    @Override
    public void reorderField(final List<ClassSpecification> schema, final Bucket bucket, final String name, final int order) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            // The target position is passed to each delegate as given; any range check on it
            // happens there.
            delegate.reorderField(schema, bucket, name, order);
        }
    }

    @Override
    public void upcastField(final List<ClassSpecification> schema, final Bucket bucket, final String name, final Bucket type, final Bucket[] typeParameters) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            // The type and its type-parameter array go to every delegate as the same references.
            delegate.upcastField(schema, bucket, name, type, typeParameters);
        }
    }

    @Override
    public void dropField(final List<ClassSpecification> schema, final Bucket bucket, final String name) throws SchemaNotCompatible {
        for (SchemaMutator delegate : delegates) {
            delegate.dropField(schema, bucket, name);
        }
    }
}
