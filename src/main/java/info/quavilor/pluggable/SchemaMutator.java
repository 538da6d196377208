package info.quavilor.pluggable;

import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.List;
import java.util.Map;

/**
 * Applies schema changes. Each method gets the current schema as first argument. A backend only
 * overrides the changes it has to carry out; the others do nothing by default.
 */
public interface SchemaMutator {

	/**
	 * Applies the update through the single change methods of this mutator.
	 */
	public default void mutate(List<ClassSpecification> schema, SchemaUpdate update) throws SchemaNotCompatible {
		update.apply(schema, this);
	}

	public void createClass(List<ClassSpecification> schema, ClassSpecification specification) throws SchemaNotCompatible;

	public void dropClass(List<ClassSpecification> schema, Bucket bucket) throws SchemaNotCompatible;

	/**
	 * Removes everything but the predefined fields and objects of a native class.
	 */
	public void dropNativeClass(List<ClassSpecification> schema, Bucket nativeBucket) throws SchemaNotCompatible;

	public void updateAcl(List<ClassSpecification> schema, Bucket bucket, BucketAcl acl) throws SchemaNotCompatible;

	public default void updateValidationCode(List<ClassSpecification> schema, Bucket bucket, String validationCode) throws SchemaNotCompatible {
	}

	public default void updateMetadata(List<ClassSpecification> schema, Bucket bucket, Map<String, String> metadata) throws SchemaNotCompatible {
	}

	public default void updateFieldMetadata(List<ClassSpecification> schema, Bucket bucket, String name, Map<String, String> metadata) throws SchemaNotCompatible {
	}

	public void createField(List<ClassSpecification> schema, Bucket bucket, ClassFieldSpecification field) throws SchemaNotCompatible;

	public void renameField(List<ClassSpecification> schema, Bucket bucket, String oldName, String newName) throws SchemaNotCompatible;

	public void reorderField(List<ClassSpecification> schema, Bucket bucket, String name, int order) throws SchemaNotCompatible;

	/**
	 * Changes the type of a field to a compatible one.
	 */
	public void upcastField(List<ClassSpecification> schema, Bucket bucket, String name, Bucket type, Bucket[] typeParameters) throws SchemaNotCompatible;

	public void dropField(List<ClassSpecification> schema, Bucket bucket, String name) throws SchemaNotCompatible;
}
