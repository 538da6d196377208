/*
 * Describes the file of the FileRef sample with a size, a PNG media type, the default ACL and one
 * custom header.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.rest.util.Module;

import org.apache.tika.mime.MediaType;

public class QuavilorFileMetadataSample {

    /**
     * The metadata of the sample file: a PNG of 18 KB, cached for a day.
     */
    public static QuavilorFileMetadata createSampleObject(Module module) {
        FileRef ref = FileRefSample.createSampleObject(module);
        // The last date is taken two days before the last modification time of the ref.
        QuavilorFileMetadata metadata = new QuavilorFileMetadata(ref, 18342, MediaType.image("png"),
                ObjectAcl.createDefault(), ref.getLastModified().minusDays(2));
        metadata.addCustomMetadata("Cache-Control", "max-age=86400");
        return metadata;
    }
}
