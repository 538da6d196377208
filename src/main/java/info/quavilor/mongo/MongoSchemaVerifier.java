/*
 * Checks proposed field and bucket names against fixed case-insensitive regular expressions.
 * Predefined fields of a bucket skip the check, and hidden non-predefined fields are rejected.
 * File buckets use a different name pattern from other buckets.
 */
package info.quavilor.mongo;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.SchemaVerifier;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.rest.conversion.ClassFieldSpecification;

import java.util.regex.Pattern;

public class MongoSchemaVerifier implements SchemaVerifier {

    /**
     * An identifier starting with a letter or underscore, excluding exactly _id, _acl and _version
     * in any case; _idx is allowed.
     */
    private static final Pattern FIELD_NAME_VERIFIER_PATTERN
                                         = Pattern.compile( "^(?!^_(id|acl|version)$)[a-z_]\\w*$", Pattern.CASE_INSENSITIVE );

    private static final Pattern BUCKET_NAME_VERIFIER_PATTERN
                                         = Pattern.compile( "^[a-z_]\\w*(\\.[a-z_]\\w*)*$", Pattern.CASE_INSENSITIVE );

    /**
     * Allows an empty name and requires the last dot-separated part to have at least four
     * characters: report.data matches, a.b does not.
     */
    private static final Pattern FILE_NAME_PATTERN
                                         = Pattern.compile( "^[\\w\\-]*(\\.([\\w\\-]*\\.)*[\\w\\-]{4,})?$", Pattern.CASE_INSENSITIVE );

    @Override
    public boolean verifyFieldName( Bucket parentBucket, ClassFieldSpecification field )
    {
        if( DBClass.isPredefined( parentBucket, field.getName() ) )
            // Predefined fields are not verified
            return true;

        else
            return FIELD_NAME_VERIFIER_PATTERN.matcher( field.getName() ).matches()
                           && !field.isHidden();
    }

    @Override
    public boolean verifyBucketName( Bucket bucket )
    {
        if( bucket.getType().equals( Bucket.BucketType.file ) )
            return FILE_NAME_PATTERN.matcher( bucket.getName() ).matches();
        else
            return BUCKET_NAME_VERIFIER_PATTERN.matcher( bucket.getName() ).matches();
    }
}
