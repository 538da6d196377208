package info.quavilor.pluggable.types.data;

import info.quavilor.common.sample.RefSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;

/**
 * A reference to an entity of a bucket, addressed by its path "/&lt;type&gt;/&lt;bucket&gt;/&lt;key&gt;"
 */
@Sample(RefSample.class)
public interface Ref {

    /**
     * Parses a path "/db/&lt;bucket&gt;/&lt;key&gt;".
     *
     * @throws IllegalArgumentException for any other string
     */
    static Ref parse(String path) {
        return ObjectRef.parse(path);
    }

    Bucket getBucket();

    /**
     * @return the path with the raw key
     */
    String getAsPath();

    /**
     * @return the path with the URL-encoded key
     */
    String getEncodedPath();
}
