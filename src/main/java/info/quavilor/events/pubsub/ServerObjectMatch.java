/*
 * Describes one outcome of checking a stored query against a database update: an event for a
 * single object, an initial result set, or an error. Instances are immutable and are built only
 * through the static factories, which lead into four private constructors. The event constructor
 * works out directness, the outdated flag, both images and the most specific match type from the
 * update and the prior image. downgrade and getDowngradedMatchType narrow the type to one in a
 * permitted set. Error instances carry MatchType.error plus a MatchStatus and message, while
 * initial instances carry the result collection.
 */
package info.quavilor.events.pubsub;

import info.quavilor.events.HollowDBObject;
import info.quavilor.events.MatchType;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.util.ZenmevanPerfUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * If a new object is matched, the beforeImage of the instances
 * of this class is a hollow copy of the afterImage.
 */
public class ServerObjectMatch {

    /**
     * INITIAL marks an initial result and EVENT an update-driven match; every other constant names
     * an error kind, which the error constructor pairs with MatchType.error.
     */
    public enum MatchStatus{
        INITIAL,
        EVENT,
        ERROR_QUERY_OUT_OF_SLACK,
        ERROR_QUERY_ADDING_FAILED,
        ERROR_QUERY_ACTIVE_WHILE_BOOTSTRAPPING,
        ERROR_QUERY_INACTIVE_TTL_EXTENSION_FAILED,
        ERROR_QUERY_ADDING_FAILED_INITIAL_RESULT_REQUIRED
    }

    /**
     * Rebuilds the match only when the permitted set forces a different type, and otherwise
     * returns the same instance. An initial match is recreated from its result collection; any
     * other match goes through the copying constructor, so all its other fields are kept.
     */
    public static ServerObjectMatch downgrade(Set<MatchType> permitted, ServerObjectMatch match ){
        MatchType downgradedType = match.getDowngradedMatchType(permitted);
        if(downgradedType==match.getMatchType())
            return match;
        else
            return match.isInitial() ? new ServerObjectMatch(downgradedType, match.initialResult) :  new ServerObjectMatch(downgradedType, match);
    }

    private final boolean isInitialResult;
    private final String errorMessage;
    private final MatchStatus status;

    /**
     * Set only through the error factories; true tells the client that resubscribing may clear the
     * error.
     */
    private final boolean fixableByResubscription;
    /**
     * Non-null only for initial matches; getInitialResult substitutes an empty list otherwise.
     */
    private final Collection<SimpleDBObject> initialResult;
    private final ObjectUpdate triggeringUpdate;
    private final MatchType matchType;
    private final SimpleDBObject beforeImage, afterImage;
    private final boolean match, outdated, wasMatch;
    /**
     * A value of -1 in index or indexBefore means no known position; a negative sequence number is
     * stored as -1.
     */
    private final int index, indexBefore, sequenceNumber;

    /**
     * True when the update's own object is the matched one; false for an indirect match, whose
     * before image belongs to another object, and for errors.
     */
    private final boolean directMatch;

    /**
     * Builds an event match; a null matchType lets the type be derived from the flags and indices.
     */
    private ServerObjectMatch(MatchType matchType, SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, boolean isMatch, boolean wasMatch, int indexNow, int indexBefore, int sequenceNumber) {
        this.isInitialResult =false;
        errorMessage=null;
        status =MatchStatus.EVENT;
        fixableByResubscription =false;
        initialResult = null;
        this.triggeringUpdate = Objects.requireNonNull(triggeringUpdate, "Triggering operation must not be null!");
        // Direct when HollowDBObject.isNullEntity accepts the before image or when its
        // app-specific id equals the updated object's id; otherwise the update affects this object
        // only indirectly.
        directMatch = HollowDBObject.isNullEntity(beforeImage) || ZenmevanPerfUtil.equals(beforeImage.getAppSpecificId(), triggeringUpdate.getObject().getAppSpecificId());
        this.sequenceNumber=sequenceNumber>-1 ? sequenceNumber : -1;

        // An indirect match keeps the other object's image as its after image, since the update
        // does not describe that object.
        this.afterImage = directMatch ? this.triggeringUpdate.getObject() : beforeImage;
        this.match = isMatch;
        this.index = indexNow;
        this.indexBefore = indexBefore;
        // Example: a before image at version 5 and an update carrying version 3 mark the match
        // outdated; an indirect match is never outdated.
        this.outdated = directMatch && beforeImage != null && beforeImage.getVersion() > this.triggeringUpdate.getObject().getVersion();
        // An outdated match cannot count as previously matching, which keeps its type at match or
        // remove rather than change.
        this.wasMatch = !outdated ? wasMatch : false;
        this.matchType = (matchType==null ? getMostSpecificMatchType(outdated, isMatch, this.wasMatch, index, this.indexBefore) : matchType);
        // The real before image is kept only for removes and changes that are not outdated; adds
        // and outdated matches get a hollow copy of the after image with version -1, and so does a
        // null before image, so an event never has a null before image.
        this.beforeImage = (!outdated && (!isMatch || wasMatch)) ? (beforeImage==null ? new HollowDBObject(afterImage, -1L) : beforeImage) : new HollowDBObject(afterImage, -1L) ;
    }

    /**
     * Initial-result match: typed as given, counted as matching, with no images, update or
     * positions.
     */
    private ServerObjectMatch(MatchType matchType, Collection<SimpleDBObject> initialResult){
        this.errorMessage=null;
        this.status =MatchStatus.INITIAL;
        this.fixableByResubscription=false;
        this.matchType=matchType;
        this.initialResult = initialResult;
        this.isInitialResult =true;
        this.triggeringUpdate = null;
        this.directMatch = true;
        this.sequenceNumber = -1;
        this.afterImage=null;
        this.match = true;
        this.index = -1;
        this.indexBefore = -1;
        this.outdated=false;
        this.wasMatch=false;
        this.beforeImage=null;
    }

    /**
     * Error match: only the update, message, status and resubscription flag are kept; the type is
     * always error, which isError relies on.
     */
    private ServerObjectMatch(ObjectUpdate triggeringUpdate, String errorMessage, boolean fixableByResubscription, MatchStatus errorType) {
        this.isInitialResult =false;
        this.initialResult = null;
        this.directMatch = false;
        this.sequenceNumber = -1;
        this.afterImage = null;
        this.match=false;
        this.index = -1;
        this.indexBefore = -1;
        this.outdated = false;
        this.wasMatch = false;
        this.beforeImage = null;
        this.errorMessage = errorMessage;
        this.status =errorType;
        this.fixableByResubscription=fixableByResubscription;
        this.triggeringUpdate = triggeringUpdate;
        this.matchType=MatchType.error;
    }
    /**
     * Copies every field of other and replaces only the type; downgrade uses it for non-initial
     * matches.
     */
    private ServerObjectMatch(MatchType matchType, ServerObjectMatch other) {
        this.isInitialResult = other.isInitialResult;
        this.errorMessage = other.errorMessage;
        this.status = other.status;
        this.fixableByResubscription = other.fixableByResubscription;
        this.initialResult = other.initialResult;
        this.triggeringUpdate = other.triggeringUpdate;
        this.matchType = matchType;
        this.beforeImage = other.beforeImage;
        this.afterImage = other.afterImage;
        this.match = other.match;
        this.outdated = other.outdated;
        this.wasMatch = other.wasMatch;
        this.index = other.index;
        this.indexBefore = other.indexBefore;
        this.sequenceNumber = other.sequenceNumber;
        this.directMatch = other.directMatch;
    }
    private ServerObjectMatch(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, boolean isMatch, boolean wasMatch, int indexNow, int indexBefore, int sequenceNumber) {
        this(null, beforeImage, triggeringUpdate, isMatch, wasMatch, indexNow, indexBefore, sequenceNumber);
    }
    /**
     * Picks the type in this order: not matching gives remove, outdated gives match, newly
     * matching gives add, and a continued match gives changeIndex only when both positions are
     * known and differ. Example: indices 3 and 1 give changeIndex, while 3 and -1 give change.
     */
    public static MatchType getMostSpecificMatchType(boolean isOutdated, boolean isMatch, boolean wasMatch, long idxAfter, long idxBefore) {

        if(!isMatch) {
            return MatchType.remove;
        }else if(isOutdated){
            return MatchType.match;
        } else{
            if (!wasMatch) {
                return MatchType.add;
            } else {
                if (idxAfter > -1L && idxBefore > -1L && idxAfter != idxBefore) {
                    return MatchType.changeIndex;

                } else {
                    return MatchType.change;
                }
            }
        }
    }

    /**
     * Same choice, then narrowed to the allowed types by MatchType.downgrade.
     */
    public static MatchType getMostSpecificMatchType(boolean isOutdated, boolean isMatch, boolean wasMatch, long idxAfter, long idxBefore, Set<MatchType> restrictions) {
        return MatchType.downgrade(restrictions, getMostSpecificMatchType(isOutdated, isMatch, wasMatch, idxAfter, idxBefore));
    }

    public boolean isError(){
        return matchType==MatchType.error;
    }

    public MatchType getDowngradedMatchType(Collection<MatchType> restrictions){
        return MatchType.downgrade(restrictions, matchType);
    }

    public MatchType getMatchType() {
        return matchType;
    }

    @Override
    public String toString() {
        // Errors print their message, initial matches their result collection, and events their
        // type, id, before-image version and position when either index is known.
        return isError() ?
                "{ error"+ (errorMessage==null ? "" : ": \"" + errorMessage + "\"") + " }" :
                (isInitial() ?
                        "{ initial: "+initialResult+"}" :
                        "{"+(outdated ? "outdated " : "")+matchType+": "+getId()+", last: "+getBeforeImage().getVersion()+(index>-1||indexBefore>-1 ? ", position: "+index : "")+") }");
    }

    public boolean isMatch() {
        return match;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public ObjectUpdate getTriggeringUpdate() {
        return triggeringUpdate;
    }

    @Override
    public int hashCode() {
        // Hashes only the after image's id, or 0 without an after image. Instances that are equal
        // share an after image, so this stays consistent with equals.
        return afterImage == null ? 0 : getId().hashCode();
    }

    /**
     * Valid only for event matches; initial and error matches have no after image, so this throws
     * a NullPointerException for them.
     */
    public String getId() {
        return afterImage.getAppSpecificId();
    }


    public MatchStatus getStatus(){
        return status;
    }

    public int getBeforeIndex() {
        return indexBefore;
    }

    public int getIndex() {
        return index;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public boolean wasMatch() {
        return wasMatch;
    }

    /**
     * Like getId, requires an event match that has an after image.
     */
    public long getVersion() {
        return afterImage.getVersion();
    }

    public boolean isDirect(){
        return directMatch;
    }

    public boolean isIndirect(){
        return !isDirect();
    }

    public SimpleDBObject getBeforeImage() {
        return beforeImage;
    }

    public SimpleDBObject getAfterImage() {
        return afterImage;
    }

    public Collection<SimpleDBObject> getInitialResult(){
        // Falls back to the shared raw empty list when no initial result is stored, so callers
        // always get a collection.
        return initialResult==null ? Collections.EMPTY_LIST : initialResult;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public boolean isFixableByResubscription() {
        return fixableByResubscription;
    }

    public boolean isInitial(){
        return isInitialResult;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, so matches for the same object that differ only in type, positions
        // or sequence number are unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServerObjectMatch that = (ServerObjectMatch) o;

        if (match != that.match) return false;
        if (outdated != that.outdated) return false;
        if (wasMatch != that.wasMatch) return false;
        if (index != that.index) return false;
        if (status != that.status) return false;
        if (indexBefore != that.indexBefore) return false;
        if (sequenceNumber != that.sequenceNumber) return false;
        if (directMatch != that.directMatch) return false;
        if (isInitialResult != that.isInitialResult) return false;
        if (initialResult != null ? !initialResult.equals(that.initialResult) : that.initialResult != null)
            return false;
        if (triggeringUpdate != null ? !triggeringUpdate.equals(that.triggeringUpdate) : that.triggeringUpdate != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
            return false;
        if(fixableByResubscription != that.fixableByResubscription)
            return false;
        if (matchType != that.matchType) return false;
        if (beforeImage != null ? !beforeImage.equals(that.beforeImage) : that.beforeImage != null) return false;
        return afterImage != null ? afterImage.equals(that.afterImage) : that.afterImage == null;

    }

    public static ServerObjectMatch remove(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, int index, int indexBefore, int sequenceNumber) {
        // Built as no longer matching but previously matching, so the derived type is remove.
        return new ServerObjectMatch(beforeImage, triggeringUpdate, false, true, index, indexBefore, sequenceNumber);
    }
    public static ServerObjectMatch remove(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate) {
        return remove(beforeImage, triggeringUpdate, -1, -1, -1);
    }
    public static ServerObjectMatch change(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, int index, int indexBefore, int sequenceNumber) {
        // Matching both before and after; the type becomes change or changeIndex unless the before
        // image is newer than the update.
        return new ServerObjectMatch(beforeImage, triggeringUpdate, true, true, index, indexBefore, sequenceNumber);
    }
    /**
     * Treats the operation as newly matching or not, with no before image, so the type comes out
     * as add or remove.
     */
    public static ServerObjectMatch match(ObjectUpdate triggeringOperation, boolean isMatchOrIsUpdate){
        return match(null, triggeringOperation, isMatchOrIsUpdate, false);
    }
    public static ServerObjectMatch simpleMatch(ObjectUpdate triggeringOperation) {
        // Forces type match whatever the flags; with no before image, the before image becomes a
        // hollow copy of the update's object.
        return new ServerObjectMatch(MatchType.match, null, triggeringOperation, true,  false, -1, -1, -1);
    }
    public static ServerObjectMatch add(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, int index, int indexBefore, int sequenceNumber) {
        // The before image is always replaced by a hollow copy of the after image; the type is
        // add, or match when outdated.
        return new ServerObjectMatch(beforeImage, triggeringUpdate, true, false, index, indexBefore, sequenceNumber);
    }
    public static ServerObjectMatch add(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate) {
        return add(beforeImage, triggeringUpdate, -1, -1, -1);
    }
    public static ServerObjectMatch change(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate) {
        return change(beforeImage, triggeringUpdate, -1, -1, -1);
    }

    public static ServerObjectMatch initialResult(Collection<SimpleDBObject> initialResult){
        // Initial results are typed add and carry the collection unchanged.
        return new ServerObjectMatch(MatchType.add, initialResult);
    }
    public static ServerObjectMatch error(ObjectUpdate triggeringUpdate, String message, boolean fixableByResubscription, MatchStatus type){
        return new ServerObjectMatch(triggeringUpdate, message, fixableByResubscription, type);
    }
    public static ServerObjectMatch errorOutOfSlack(ObjectUpdate triggeringUpdate){
        // Marked fixable, since resubscribing with an initial result is expected to recover.
        return error(triggeringUpdate, "Cannot further maintain query, because items beyond limit are unknown. Resubscribing the query (with provided initial result) will solve this problem!", true, MatchStatus.ERROR_QUERY_OUT_OF_SLACK);
    }
    public static ServerObjectMatch errorFoundActiveListOnBootstrapping(){
        return error(null, "There was an unexpected error. Resubscribing the query might solve this problem!", true, MatchStatus.ERROR_QUERY_ACTIVE_WHILE_BOOTSTRAPPING);
    }
    public static ServerObjectMatch errorAddingQuery(String message) {
        return error(null, message, false, MatchStatus.ERROR_QUERY_ADDING_FAILED);
    }
    public static ServerObjectMatch errorAddingQuery(){
        return errorAddingQuery("Query could not be added; there was an error.");
    }
    public static ServerObjectMatch errorExtendingQueryTTL(){
        return error(null, "Could not extend query TTL: Query in active!", true, MatchStatus.ERROR_QUERY_INACTIVE_TTL_EXTENSION_FAILED);
    }
    public static ServerObjectMatch errorInitialResultRequired(){
        return error(null, "Query could not be added; initial result could not be produced. If the initial result is provided, the query might give no problems.", true, MatchStatus.ERROR_QUERY_ADDING_FAILED_INITIAL_RESULT_REQUIRED);
    }

    /**
     * General event factory; the type is derived from the flags and positions by
     * getMostSpecificMatchType.
     */
    public static ServerObjectMatch match(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, boolean isMatch, boolean wasMatch, int index, int indexBefore, int sequenceNumber){
        return new ServerObjectMatch(null, beforeImage, triggeringUpdate, isMatch, wasMatch, index, indexBefore, sequenceNumber);
    }
    public static ServerObjectMatch match(SimpleDBObject beforeImage, ObjectUpdate triggeringUpdate, boolean isMatch, boolean wasMatch){
        // Positions and sequence number default to -1, meaning unknown.
        return match(beforeImage, triggeringUpdate, isMatch, wasMatch, -1, -1, -1);
    }
}
