/*
 * Example of a running asset revalidation that reuses the asset filter sample and began two
 * minutes before the sample is created.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.AssetRevalidationStatus;
import info.quavilor.rest.util.Module;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class AssetRevalidationStatusSample {

    public static AssetRevalidationStatus createSampleObject(Module module) {
        return new AssetRevalidationStatus(AssetRevalidationStatus.State.RUNNING, 200, 1250,
                AssetFilterSample.createSampleObject(module), null, Instant.now().minus(2, ChronoUnit.MINUTES));
    }
}
