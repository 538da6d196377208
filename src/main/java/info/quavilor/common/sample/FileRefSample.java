package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.rest.util.Module;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class FileRefSample {

    /**
     * An image of the www bucket, in the version given by its content hash.
     */
    public static FileRef createSampleObject(Module module) {
        return new FileRef(new Bucket("www", Bucket.BucketType.file), new ObjectId("img/logo.png"),
                new Version("7a1f0d4c3b2e9f8a6d5c4b3a2f1e0d9c"), LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).minusHours(3));
    }
}
