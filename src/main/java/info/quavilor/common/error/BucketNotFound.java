/*
 * Signals that a requested bucket does not exist, naming the bucket in the message through its
 * string form.
 */
package info.quavilor.common.error;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.QuavilorStatusCodes;
import info.quavilor.rest.error.RestException;

public class BucketNotFound extends RestException {

    public BucketNotFound(Bucket bucket) {
        super(QuavilorStatusCodes.BUCKET_NOT_FOUND, "The bucket " + bucket + " is not found.");
    }
}
