package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.OObject;

import java.util.List;

/**
 * A validated transaction as logged before its changes are written: the commit data plus the
 * transaction id and the version its writes get, so a recovery can replay it.
 */
public class TransactionLog extends TransactionCommitInfo {

    private final String tid;
    private final Version version;

    public TransactionLog(String tid, List<ObjectRef> readSet, List<OObject> writeSet, List<PartialUpdate> partialUpdates,
                          List<ObjectRef> deleteSet, Version version) {
        super(readSet, writeSet, partialUpdates, deleteSet);
        this.tid = tid;
        this.version = version;
    }

    public String getTid() {
        return tid;
    }

    public Version getVersion() {
        return version;
    }
}
