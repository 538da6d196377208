/*
 * Provides the documentation example of an asset filter, built from an empty first list, one shop
 * URL prefix and the css and js extensions.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.AssetFilter;
import info.quavilor.rest.util.Module;

import java.util.Arrays;
import java.util.Collections;

public class AssetFilterSample {

    /**
     * Revalidates the style sheets and scripts below /shop/ right away.
     */
    public static AssetFilter createSampleObject(Module module) {
        return new AssetFilter(Collections.emptyList(), Collections.singletonList("https://www.example.com/shop/"),
                Arrays.asList("css", "js"), null, true, false, false);
    }
}
