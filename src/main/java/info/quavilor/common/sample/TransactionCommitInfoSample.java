/*
 * Assembles an example transaction commit from other samples and from a new role built through the
 * module's schema.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Module;

import java.util.Collections;

public class TransactionCommitInfoSample {

    /**
     * Reads one object, creates a role, updates an object partially and deletes another.
     */
    public static TransactionCommitInfo createSampleObject(Module module) throws RestException {
        Schema schema = module.moduleInstance(Schema.class);
        // The role is created from the schema's role class with a fresh ref and the default ACL,
        // then named editor.
        OObject role = schema.getClass(Bucket.ROLE).newInstance(ObjectRef.create(Bucket.ROLE), ObjectAcl.createDefault());
        role.setValue("name", "editor");
        // The partial update applies the set and increment operations of UpdateSample to a new
        // object ref sample.
        PartialUpdate partialUpdate = new PartialUpdate(ObjectRefSample.createSampleObject(module), UpdateSample.createSampleObject(module));
        // Each ObjectRefSample call makes a new random id, so the read and deleted objects differ
        // from each other and from the updated one.
        return new TransactionCommitInfo(Collections.singletonList(ObjectRefSample.createSampleObject(module)),
                Collections.singletonList(role), Collections.singletonList(partialUpdate),
                Collections.singletonList(ObjectRefSample.createSampleObject(module)));
    }
}
