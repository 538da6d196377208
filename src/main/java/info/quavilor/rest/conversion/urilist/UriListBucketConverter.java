/*
 * Converts a Bucket to a one-element string array that holds its path, and converts back by
 * parsing the first array element with Bucket.parse, which may throw SyntaxError.
 */
package info.quavilor.rest.conversion.urilist;

import info.quavilor.common.error.SyntaxError;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

public class UriListBucketConverter extends Converter<Bucket, String[]> {

    @Override
    public String[] toFormat(Context context, Bucket source, Class<?>[] genericParams) {

        return new String[] { source.getPath() };

    }

    @Override
    public Bucket toObject(Context context, String[] source, Class<?>[] genericParams) throws SyntaxError {

        // Only element 0 is read, so extra elements are ignored and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return Bucket.parse(source[0]);

    }

}
