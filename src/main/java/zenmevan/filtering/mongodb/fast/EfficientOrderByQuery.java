package zenmevan.filtering.mongodb.fast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EfficientOrderByFilterQuery} that is enhanced to maintain and keep track of the query's result (ordered).
 * 
 * Matches that follow from a change of position within the maintained result (offset, result, beyond limit)
 * are collected and delivered during {@code postprocess}.
 */
public class EfficientOrderByQuery extends EfficientOrderByFilterQuery {

	/**
	 * Order is maintained only when the flag is set; otherwise entailedMatches and result stay
	 * null.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(EfficientOrderByFilterQuery.class);

	protected List<ServerObjectMatch> entailedMatches;
	protected OrderedMaintainableResult result;
	protected boolean maintainsOrder;
	/**
	 * Counts up from 0 and numbers every match built in generateMatches, across all updates to
	 * this query.
	 */
	protected int sequence = 0;

	/**
	 * @param maintainsOrder
	 *            if true, the ordered result of the query is maintained
	 * @throws IllegalAccessException
	 */
	public EfficientOrderByQuery(ServerStreamingQuery query, EfficientQuery efficientQuery, boolean maintainsOrder, JsonParser parser, PredicateCache predicateCache,
			DocumentExtractor valueCache) throws IllegalAccessException {
		super(query, efficientQuery, parser, predicateCache, valueCache, true);
		this.maintainsOrder = maintainsOrder;
		if (this.maintainsOrder) {
			this.entailedMatches = new LinkedList<>();
			// No realistic result size exceeds this, so the maintained result never trims items
			// from its end.
			int hardlimit = Integer.MAX_VALUE;
			this.result = new OrderedMaintainableResult(query, sortKeys, hardlimit, parser, valueCache);
		}
	}

	/**
	 * <p>
	 * 		Checks if the given document matches the query and, if the order is maintained, updates the maintained result:
	 * <p>
	 * 		-- a matching document that was not in the result before is inserted at its correct position.<br>
	 * 		-- a matching document that was in the result before is moved to its new position (if its version is newer).<br>
	 * 		-- a document that does not match anymore is removed from the result (if it was present).
	 * <p>
	 * 		The matches entailed by the change of position are stored for later delivery in {@code postprocess}.
	 * </p>
	 */
	@Override
	public boolean matches(JsonObject document, ObjectUpdate change) {
		// Once the maintained result is insecure, the query reports no matches and stops updating
		// the result.
		if (!isActive())
			return false;
		boolean isMatch = query.matches(document, change);
		if (!maintainsOrder) {
			return isMatch;
		} else {
			//make clear that no new position exists
			int indexNow = -1;

			//check if document's ID previously existed in the maintained result
			int indexBefore = this.result.findIndex(change.getObject().getAppSpecificId());
			// Null when the document was not in the result (index -1). Throws
			// OrderMaintenanceException if the index lies beyond the secure index.
			Sortable objectBefore = result.getSortableByIndex(indexBefore);

			if (isMatch) { //document matches *now*

				// The sort values come from the new document, not the stored one.
				Sortable objectNow = this.result.createSortable(document, change);

				//was in the result before
				if (indexBefore > -1) {

					//keep the old index if the sort values are unchanged, otherwise search the new position
					int comparator = objectNow.compareTo(objectBefore);
					// Unchanged sort values must bypass findNewPosition. It throws on any item
					// that compares equal, and the old entry would be one. The position it returns
					// counts the old entry as still present.
					indexNow = (comparator == 0) ? indexBefore : this.result.findNewPosition(objectNow);

					//move and replace the object in the result if the update is newer than the stored object
					if (objectNow.getObject().getVersion() > objectBefore.getObject().getVersion()) {
						result.switchByIndex(indexBefore, indexNow, objectNow);
						//moving backwards: the removal at the old index shifts the new position by one
						if (comparator > 0)
							indexNow--;
					} else
						indexNow = indexBefore;

					//insert new object at correct position in the result
				} else {
					// The sort values are new to the result, so an equal one here means a true tie
					// and findNewPosition throws.
					indexNow = this.result.findNewPosition(objectNow);
					this.result.add(indexNow, objectNow);
				}

			} else { //document matches *not* anymore
				//remove document from result (if it was present)
				if (indexBefore > -1)
					this.result.removeByIndex(indexBefore);
			}
			/*N.B.:
			 *	Case 1: indexBefore == indexNow == -1
			 *		-- i.e. non-existing, non-matching document: nothing to do
			 * 	Case 2: indexBefore > -1 && indexNow == -1
			 * 		-- i.e. now a mismatch: 
			 * 		--> removed at indexBefore
			 * 	Case 3: indexBefore == -1 && indexNow > -1
			 * 		-- i.e. new match
			 * 		--> added document at indexNow
			 * 	Case 4: indexBefore > -1 && indexNow > -1
			 * 		--> moved document from indexBefore to indexNow
			 */
			generateMatches(change, indexBefore, indexNow, objectBefore == null ? null : objectBefore.getObject());
		}
		// The query's own verdict is returned whether or not the result was updated.
		return isMatch;
	}

	/**
	 * Generates the matches entailed by moving an object from the position of {@code indexBefore} to the position of {@code indexNow}.<br>
	 * [Q.before -> Q.after]<br>
	 * 
	 * offset -> offset -- change match for the object
	 * offset -> result -- remove last in offset, add object
	 * offset -> > limit -- remove last in offset, add last in result
	 * 
	 * result -> offset -- remove object, add first in result
	 * result -> result -- change match for the object
	 * result -> > limit -- remove object, add last in result
	 * 
	 * > limit -> offset -- remove first beyond limit, add first in result
	 * > limit -> result -- remove first beyond limit, add object
	 * > limit -> > limit -- nothing
	 * 
	 * @param indexBefore
	 *            previous index of the object, -1 if none
	 * @param indexNow
	 *            current index of the object, -1 if none
	 */
	protected void generateMatches(ObjectUpdate triggeringUpdate, int indexBefore, int indexNow, SimpleDBObject objectBefore) {
		// Index -1 (absent or removed) maps to IRRELEVANT, the same as beyond the limit. The
		// result is already updated, so the boundary getters read the new state. Example: with
		// offset 5, an object moving from 3 to 7 shifts items 4..7 down by one. The item now at 4,
		// last in offset, came from 5, first in result, and so leaves the visible result.
		OrderedMaintainableResult.Position before = result.getPosition(indexBefore);
		OrderedMaintainableResult.Position after = result.getPosition(indexNow);
		if (before == OrderedMaintainableResult.Position.OFFSET) {
			if (after == OrderedMaintainableResult.Position.OFFSET) {
				// Both positions lie inside the offset, so only a change is reported, with new and
				// old index.
				entailedMatches.add(ServerObjectMatch.change(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
				//TODO add objectNow, not objectBefore, as result of changeMatch
			} else if (after == OrderedMaintainableResult.Position.RESULT) {
				//remove the last object in the offset and add the object
				entailedMatches.add(ServerObjectMatch.remove(result.getLastInOffset(), triggeringUpdate, result.getLastInOffsetIndex(), result.getFirstInResultIndex(), sequence++));
				entailedMatches.add(ServerObjectMatch.add(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
			} else {
				//shift: remove last in offset and add last in result
				SimpleDBObject removed = result.getLastInOffset();
				// getByIndex gives null when the list ends before that boundary, or for index -1
				// when offset is 0.
				if (removed != null)
					entailedMatches.add(ServerObjectMatch.remove(removed, triggeringUpdate, result.getLastInOffsetIndex(), result.getFirstInResultIndex(), sequence++));
				SimpleDBObject added = result.getLastInResult();
				// The former first-beyond-limit item has now moved up to the last result slot.
				if (added != null)
					entailedMatches.add(ServerObjectMatch.add(added, triggeringUpdate, result.getLastInResultIndex(), result.getFirstBeyondLimitIndex(), sequence++));
			}

		} else if (before == OrderedMaintainableResult.Position.RESULT) {
			if (after == OrderedMaintainableResult.Position.OFFSET) {
				//remove the object that was inside the result and add the first in result
				entailedMatches.add(ServerObjectMatch.remove(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
				// The former first result item has moved up to the old slot of the object, so it
				// enters the visible result.
				entailedMatches.add(ServerObjectMatch.add(result.getFirstInResult(), triggeringUpdate, result.getFirstInResultIndex(), result.getLastInOffsetIndex(), sequence++));
			} else if (after == OrderedMaintainableResult.Position.RESULT) {
				entailedMatches.add(ServerObjectMatch.change(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
			} else {
				//shift: remove the object from the result and add last in result
				entailedMatches.add(ServerObjectMatch.remove(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
				SimpleDBObject added = result.getLastInResult();
				if (added != null)
					entailedMatches.add(ServerObjectMatch.add(added, triggeringUpdate, result.getLastInResultIndex(), result.getFirstBeyondLimitIndex(), sequence++));
			}
		} else {
			// Absent or beyond the limit before, so there is no object to remove from the visible
			// result.
			if (after == OrderedMaintainableResult.Position.OFFSET) {
				//move from beyond limit into offset --> remove first beyond limit + add first in result
				SimpleDBObject removed = result.getFirstBeyondLimit();
				if (removed != null)
					entailedMatches.add(ServerObjectMatch.remove(removed, triggeringUpdate, result.getFirstBeyondLimitIndex(), result.getLastInResultIndex(), sequence++));
				SimpleDBObject added = result.getFirstInResult();
				if (added != null)
					entailedMatches.add(ServerObjectMatch.add(added, triggeringUpdate, result.getFirstInResultIndex(), result.getLastInOffsetIndex(), sequence++));
			} else if (after == OrderedMaintainableResult.Position.RESULT) {
				//shift into the result --> remove first beyond limit and add object
				SimpleDBObject removed = result.getFirstBeyondLimit();
				if (removed != null)
					entailedMatches.add(ServerObjectMatch.remove(removed, triggeringUpdate, result.getFirstBeyondLimitIndex(), result.getLastInResultIndex(), sequence++));
				entailedMatches.add(ServerObjectMatch.add(objectBefore, triggeringUpdate, indexNow, indexBefore, sequence++));
				//TODO add objectNow, not objectBefore, as result of addMatch
			}
		}
	}

	/**
	 * <p>
	 * 		Removes the matches for this query that were triggered by the given update and appends the entailed matches collected in {@code matches}.
	 * </p>
	 * <p>
	 * 		If a removed match stems from a delete operation and has a negative sequence number, the deleted object is removed
	 * 		from the maintained result and the matches entailed by the removal are generated.
	 * </p>
	 * 
	 * @param change
	 *            the triggering update
	 * @return the adjusted matches, or {@code null} if none are left
	 */
	@Override
	public Map<ServerStreamingQuery, List<ServerObjectMatch>> postprocess(Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches,
			ObjectUpdate change) {
		// Must come first: entailedMatches is null when order is not maintained.
		if (!maintainsOrder)
			return matchesAndMismatches;
		// An insecure result leaves the matches exactly as received.
		if (!isActive())
			return matchesAndMismatches;
		if (matchesAndMismatches != null) {
			List<ServerObjectMatch> matches = matchesAndMismatches.get(streamingQuery);
			if (matches != null) {
				Iterator<ServerObjectMatch> iterator = matches.iterator();
				while (iterator.hasNext()) {
					ServerObjectMatch mismatch = iterator.next();
					// Identity comparison: only matches carrying this same ObjectUpdate instance
					// are replaced.
					if (mismatch.getTriggeringUpdate() == change) { //matches triggered by this object update 

						// Removed through the iterator to avoid ConcurrentModificationException.
						// The entailed matches below take the place of all matches from this
						// update.
						iterator.remove();

						if (mismatch.getTriggeringUpdate().getOperation() == Operation.delete) {
							// Matches built here count up from 0, so a negative number marks one
							// created elsewhere.
							if (mismatch.getSequenceNumber() < 0) {
								// The deleted document must leave the result before
								// generateMatches reads the new boundary items.
								int idxMismatch = result.findIndex(mismatch.getId());
								if (idxMismatch >= 0) {
									//remove the deleted document from the result structure
									Sortable deleted = result.removeSortableByIndex(idxMismatch);

									//generate the matches entailed by the removal at that position
									generateMatches(change, idxMismatch, -1, deleted.getObject());
								}
							}
						}
					}
				}

			}

		}

		//if we have entailed matches, they need to be sent
		if (!entailedMatches.isEmpty()) {
			// Entailed matches alone can produce a result where none came in.
			if (matchesAndMismatches == null) {
				matchesAndMismatches = new HashMap<>();
			}
			List<ServerObjectMatch> currentMatches = matchesAndMismatches.get(streamingQuery);
			if (currentMatches == null) {
				// If the query has no list yet, the entailed list itself is handed over, so a
				// fresh list must replace it below.
				currentMatches = this.entailedMatches;
				matchesAndMismatches.put(streamingQuery, currentMatches);
			} else {
				currentMatches.addAll(this.entailedMatches);
			}
			// The old list now belongs to the returned map; reusing it would alter matches already
			// delivered.
			this.entailedMatches = new LinkedList<>();
		} else if (matchesAndMismatches != null) {
			List<ServerObjectMatch> currentMatches = matchesAndMismatches.get(streamingQuery);
			// An emptied list is dropped, and an empty map becomes null, so callers get null when
			// nothing remains.
			if (currentMatches != null && currentMatches.isEmpty()) {
				matchesAndMismatches.remove(streamingQuery);
				if (matchesAndMismatches.isEmpty())
					matchesAndMismatches = null;
			}
		}
		return matchesAndMismatches;
	}

	/**
	 * @return false if the result is not secure anymore
	 */
	@Override
	public boolean isActive() {
		// With no maintained result (order not maintained), the query is always active.
		return (result == null) || result.isSecure();
	}

	/**
	 * Only valid when order is maintained; result is null otherwise. Throws IllegalStateException
	 * once the result is insecure.
	 */
	public Collection<SimpleDBObject> getCurrentResult() {
		return result.getCurrentResult();
	}

}
