package info.quavilor.pluggable;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.conversion.ClassFieldSpecification;

/**
 * Checks that class and field names can be stored by a backend
 */
public interface SchemaVerifier {

	public boolean verifyFieldName(Bucket parentBucket, ClassFieldSpecification field);

	public boolean verifyBucketName(Bucket bucket);
}
