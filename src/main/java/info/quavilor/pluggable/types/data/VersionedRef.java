package info.quavilor.pluggable.types.data;

import info.quavilor.common.sample.VersionedRefSample;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;

/**
 * A reference to one version of an entity
 */
@Sample(VersionedRefSample.class)
public interface VersionedRef extends Ref {

    ObjectId getId();

    Version getVersion();
}
