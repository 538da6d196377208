/*
 * Mutable holder for a subscriber count and a revision Version, which stay 0 and null until set.
 */
package info.quavilor.wrapper;

import info.quavilor.common.typesystem.Version;

public class MigrationInfo {
    private int subscriberCount;
    private Version revisionNum;

    public int getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(int subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public Version getRevisionNum() {
        return revisionNum;
    }

    public void setRevisionNum(Version revisionNum) {
        this.revisionNum = revisionNum;
    }
}
