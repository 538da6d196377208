package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.exceptions.OrderMaintenanceException;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.events.DBObject;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.events.pubsub.query.result.QueryResult;
import info.quavilor.util.UnmodifiableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 		This class maintains an ordered result set for an order by query,
 * 		limited in size by the hardlimit parameter.
 * <p>
 * If the initial result is partial, the result is only known up to the secure index;
 * once the secure index falls below the last index of the result, the result is no longer secure.
 */
public class OrderedMaintainableResult {

	private static final Logger LOG = LoggerFactory.getLogger(OrderedMaintainableResult.class);

	/**
	 * Highest index known to be correct. Integer.MAX_VALUE means the whole result is known and is
	 * never adjusted.
	 */
	private int secureIndex;
	private final int firstInResultIndex;
	private final int lastInResultIndex;
	private final int lastInOffsetIndex;
	private final int firstBeyondLimitIndex;
	private boolean secure;
	private JsonParser parser;
	private final List<Sortable> result;
	private List<Boolean> sortOrder;
	private LinkedHashMap<List<String>, Boolean> sortKeys;

	private DocumentExtractor valueCache;

	private int offset;
	private int limit;
	private int hardlimit;
	private int slack;

	/**
	 * Pre: Result is ordered
	 * 
	 * @param query
	 *            : The query. 
	 *            Pre: Result is ordered
	 *            Pre: needs query.limit + query.offset <= hardlimit
	 * @param sortKeys
	 *            Attributes to order by with order: true = ascending; false = descending
	 * @param hardlimit
	 *            Hard limit for the maintained result size
	 *            Pre: hardlimit >= 1
	 * @param jsonParser: parser for the JSON of the items in the result set
	 * @param documentValueCache: extractor for the sort values of documents
	 */
	public OrderedMaintainableResult(ServerStreamingQuery query, LinkedHashMap<List<String>, Boolean> sortKeys, int hardlimit, JsonParser jsonParser, DocumentExtractor documentValueCache) {

		this.valueCache = documentValueCache;
		this.parser = jsonParser;
		// Negative limit, offset and slack are treated as 0.
		this.limit = Math.max(0, query.getLimit());
		this.offset = Math.max(0, query.getOffset());
		this.slack = Math.max(0, query.getSlack());

		this.sortKeys = Objects.requireNonNull(sortKeys);
		if (hardlimit < 1) {
			throw new IllegalArgumentException("Hard limit for result set size must not be less than 1!");
		}
		// Only offset + limit must fit the hard limit; slack is cut to the remainder. Example:
		// offset 10, limit 20, slack 15, hardlimit 40 gives slack 10.
		if (offset + limit + slack > hardlimit) {
			if (offset + limit > hardlimit)
				throw new OrderMaintenanceException("Cannot add query, because maintaining the result set means maintaining offset + limit = " + (offset + limit) + " items, but the hard limit is " + hardlimit + ": " + query);
			LOG.warn("reducing slack on query {} from {} to {}, because offset + limit + slack = {} + {} + {} = {} > {} = hardlimit", query, slack, (hardlimit - limit - offset), offset, limit, slack, (offset + limit + slack), hardlimit);
			slack = hardlimit - limit - offset;
		}
		this.hardlimit = hardlimit;

		QueryResult resultset = query.getResult();
		if (resultset != null && !resultset.isOrdered())
			throw new IllegalArgumentException("order-by query must not have unordered result set!");
		// Capacity is never below 10.
		result = new ArrayList<Sortable>(resultset == null || !resultset.hasResultSet() ? 10 : Math.max(10, resultset.getResultSet().size()));

		sortOrder = new ArrayList<Boolean>(this.sortKeys.size());
		// Entries follow the map's insertion order, so sortOrder aligns by position with the
		// values from extractSortValues.
		for (Map.Entry<List<String>, Boolean> entry : this.sortKeys.entrySet())
			sortOrder.add(entry.getValue());

		if (resultset != null && resultset.hasResultSet()) {
			for (SimpleDBObject dbo : query.getResult().getResultSet()) {
				Sortable item = this.createSortable(dbo);
				result.add(item);
			}
		}

		/*the result set is secure until the latest index,
		 * unless there is more to load directly (partial result):
		 */
		secureIndex = (resultset == null || resultset.isComplete()) ? Integer.MAX_VALUE : result.size() - 1;
		// Example: offset 5, limit 10 give offset indices 0..4, result 5..14 and beyond limit from
		// 15.
		firstInResultIndex = offset;
		lastInResultIndex = offset + limit - 1;
		lastInOffsetIndex = offset - 1;
		firstBeyondLimitIndex = offset + limit;

		// Example: a partial load of 12 items (secureIndex 11) with last result index 14 starts
		// out insecure.
		secure = secureIndex >= lastInResultIndex;
	}

	Sortable createSortable(SimpleDBObject dbo) {
		JsonObject json;
		try {
			// A parse failure or a non-object JSON value is logged and rethrown.
			json = (JsonObject) parser.parse(dbo.getJson());
		} catch (Exception e) {
			LOG.warn("JSON of item in the result set could not be parsed: {}", dbo);
			throw e;
		}
		List<TypedValue> sortValues = extractSortValues(json);
		return new Sortable(dbo, sortValues, sortOrder);
	}

	public Sortable createSortable(JsonObject document, ObjectUpdate change) {
		List<TypedValue> sortValues = extractSortValues(document);
		return new Sortable(change, sortValues, sortOrder);
	}

	/**
	 * Returns all items in the result, except this query's offsetted or beyond-limit ones.
	 * @return the current result
	 * @throws IllegalStateException if the result is not secure
	 */
	public Collection<SimpleDBObject> getCurrentResult() {
		if (!isSecure()) {
			throw new IllegalStateException("Result is insecure --> cannot provide current result.");
		}
		List<SimpleDBObject> currentResult = new LinkedList<>();
		// Example: offset 5, limit 10 and 30 items return indices 5..14.
		int index = 0, lastItemIdx = Math.min(result.size(), lastInResultIndex);
		if (firstInResultIndex <= lastItemIdx)
			for (Sortable item : result) {
				if (index >= firstInResultIndex && index <= lastItemIdx)
					currentResult.add(item.getObject());
				else if (index > lastItemIdx)
					break; //shortcut: don't need to iterate any more

				index++;
			}
		return currentResult;
	}

	/**
	 * Finds an item's new index in the result by comparing it to the items in the result via binary search.
	 * 
	 * @param item
	 * @return Index where the object should be inserted
	 * @throws OrderMaintenanceException if an item with the same position already exists
	 */
	public int findNewPosition(Sortable item) {
		// Result: 0 if empty or item sorts before the first, size if after the last, otherwise
		// binary search. The search keeps result[minIdx] < item < result[maxIdx] until the two are
		// adjacent. Example: sort values 1,3,5,7 and item 4 give 2.
		if (result.isEmpty())
			return 0;

		int index = 0, comparator;
		int minIdx = 0, maxIdx;
		Sortable min, max;

		min = result.get(minIdx);
		comparator = item.compareTo(min); //new object is before min --> result starts with its new position at 0. Otherwise, continue comparisons:
		if (comparator > 0) {

			//min < item --> index is at least 1
			index = 1;

			if (result.size() > 1) {
				maxIdx = result.size() - 1;
				max = result.get(maxIdx);
				comparator = item.compareTo(max); //new object is at last --> last+1 is its new position. Otherwise, continue comparisons:
				if (comparator > 0) {

					index = maxIdx + 1;

				} else if (comparator < 0) { //position is somewhere in the middle: binary search for it

					int tempIdx;
					Sortable temp;
					while (minIdx < maxIdx - 1) {
						tempIdx = (minIdx + maxIdx) / 2;
						temp = result.get(tempIdx);
						comparator = item.compareTo(temp);
						if (comparator < 0) {
							maxIdx = tempIdx;
							index = tempIdx;
						} else if (comparator > 0) {
							minIdx = tempIdx;
							index = tempIdx + 1;
						} else {
							break;
						}
					}
				}
			}
		}

		//two objects with the same sort values cannot be ordered unambiguously
		if (comparator == 0)
			//TODO handle ambiguous cases!
			throw new OrderMaintenanceException("ambiguous order: Two objects are identical with respect to the ordering criteria (i.e. have the same position in the result set) --> don't know how the DB would order them!");

		return index;
	}

	/**
	 * Extracts the sort values from the given json object as defined by {@code #sortKeys}.
	 * @param document
	 * @return the sort values, unmodifiable
	 */
	private List<TypedValue> extractSortValues(JsonObject document) {
		List<TypedValue> values = new ArrayList<TypedValue>(sortKeys.size());
		for (Map.Entry<List<String>, Boolean> entry : sortKeys.entrySet()) {
			List<String> keyAttributes = entry.getKey();
			// One value per sort key, in the map's insertion order.
			TypedValue value = valueCache.extractAndCacheFromChange(document, keyAttributes, Type.TYPE_UNKNOWN);
			values.add(value);
		}
		return new UnmodifiableList(values);
	}

	/**
	 * Finds the position of the object with the given id in the result, comparing hash codes first.
	 * @param id
	 * @return -1 if the object with the given id cannot be found in the current result set.
	 */
	public int findIndex(String id) {
		// Linear scan; the hash codes are compared before equals. Needs a non-null id.
		int index = 0;
		for (Sortable item : result) {
			String itemID = item.getObject().getAppSpecificId();
			if (itemID.hashCode() == id.hashCode() && itemID.equals(id)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public int findIndex(ObjectUpdate item) {
		return findIndex(item.getObject().getAppSpecificId());
	}

	public int findIndex(DBObject item) {
		return findIndex(item.getAppSpecificId());
	}

	public boolean isOffset(int index) {
		return (index >= 0 && index < offset);
	}

	public boolean isResult(int index) {
		return (index >= offset && index < firstBeyondLimitIndex);
	}

	public boolean isBeyondLimit(int index) {
		return (index >= firstBeyondLimitIndex);
	}

	public boolean isWithinLimit(int index) {
		return (index >= 0 && index < firstBeyondLimitIndex);
	}

	/**
	 * Negative indices and those beyond the limit both give IRRELEVANT.
	 */
	public Position getPosition(int index) {
		if (isResult(index))
			return Position.RESULT;
		else if (isOffset(index))
			return Position.OFFSET;
		else
			return Position.IRRELEVANT;
	}

	public static enum Position {
		OFFSET, RESULT, IRRELEVANT
	}

	/**
	 * Returns the item at the requested index in the full maintained result.<br>
	 * @param index
	 * @return {@code null} if non-existing.
	 * @throws OrderMaintenanceException if the index is beyond the secure index
	 */
	public SimpleDBObject getByIndex(int index) {
		return getObjectOrNull(getSortableByIndex(index));
	}

	public Sortable getSortableByIndex(int index) {
		if (index < 0)
			return null;
		// Beyond the secure index the list may lack items that exist, so even a stored item is not
		// returned. Up to it, an index past the end means no item exists there.
		if (index > secureIndex)
			throw new OrderMaintenanceException("Sorry, it's impossible to tell whether anything and what specifically is at the requested position!");
		if (index > result.size() - 1)
			return null;
		return result.get(index);
	}

	public SimpleDBObject removeByIndex(int index) {
		return getObjectOrNull(removeSortableByIndex(index));
	}

	public Sortable removeSortableByIndex(int index) {
		if (index < 0 || index >= result.size())
			return null;
		Sortable removedItem = result.remove(index);
		//update secure index except iff unknown
		if (removedItem != null && secureIndex < Integer.MAX_VALUE)
			if (index <= secureIndex)
				secureIndex--;
		//the result becomes insecure once the secure index falls below the last index of the result
		if (secureIndex < lastInResultIndex)
			secure = false;
		return removedItem;
	}

	//shortcut to deal with both sortables and dbobjects in this class
	private SimpleDBObject getObjectOrNull(Sortable item) {
		return item == null ? null : item.getObject();
	}

	public int add(Sortable item) {
		int index = findNewPosition(item);
		if (!add(index, item))
			return -1;
		return index;
	}

	public boolean add(int index, Sortable item) {
		if (index < 0) {
			LOG.trace("Cannot insert item {}; illegal index: {}", item.getObject().getAppSpecificId(), index);
		} else if (index <= secureIndex) {
			if (secureIndex < Integer.MAX_VALUE)
				secureIndex++;
			result.add(index, item);
			// Trimming goes through removeByIndex and so also lowers a finite secureIndex, which
			// may make the result insecure.
			if (result.size() > hardlimit)
				removeByIndex(result.size() - 1);
			LOG.trace("item {} (v{}) has index {}. result set now is: {}", item.getObject().getAppSpecificId(), item.getObject().getVersion(), index, result);
			return true;
		} else
			LOG.trace("Cannot insert item {}; index too large: index was {}, but result set is only safe until index {}", item.getObject().getAppSpecificId(), index, secureIndex);
		return false;
	}

	public boolean set(int index, Sortable item) {
		if (index < 0) {
			LOG.trace("Cannot replace item {}; illegal index: {}", item.getObject().getAppSpecificId(), index);
		} else if (index <= secureIndex) {
			result.set(index, item);
			LOG.trace("replaced item: item {} (v{}) has index {}. result set now is: {}", item.getObject().getAppSpecificId(), item.getObject().getVersion(), index, result);
			return true;
		} else
			LOG.warn("Cannot replace item {}; index too large: index was {}, but result set is only safe until index {}", item.getObject().getAppSpecificId(), index, secureIndex);
		return false;
	}

	public boolean switchByIndex(int oldIndex, int newIndex, Sortable item) {
		// Equal indices just replace the item in place; the size and secure index stay unchanged.
		if (oldIndex == newIndex)
			return set(newIndex, item);
		if (oldIndex < 0)
			LOG.trace("Cannot remove item; illegal index: {}", oldIndex);
		else if (newIndex < 0)
			LOG.trace("Cannot add item {}; illegal index: {}", item.getObject().getAppSpecificId(), newIndex);
		else if (oldIndex <= secureIndex && newIndex <= secureIndex) {
			result.remove(oldIndex);

			//when inserting at a higher index than was stored at, the position of the item is the index-1 
			//because the removal of the old object happens first.
			result.add(oldIndex >= newIndex ? newIndex : newIndex - 1, item);

			LOG.trace("switched item: item {} (v{}) has index {}. result set now is: {}", item.getObject().getAppSpecificId(), item.getObject().getVersion(), newIndex, result);
			return true;
		} else
			LOG.warn("Cannot remove item from {} and insert {} at {}; target index is too large: result set is only safe until index {}", oldIndex, item.getObject().getAppSpecificId(), newIndex, secureIndex);
		return false;
	}

	public int getSecureIndex() {
		return secureIndex;
	}

	public int getSize() {
		return result.size();
	}

	public boolean isSecure() {
		return secure;
	}

	public SimpleDBObject getFirstInResult() {
		return getByIndex(firstInResultIndex);
	}

	public SimpleDBObject getLastInResult() {
		return getByIndex(lastInResultIndex);
	}

	public SimpleDBObject getLastInOffset() {
		return getByIndex(lastInOffsetIndex);
	}

	public SimpleDBObject getFirstBeyondLimit() {
		return getByIndex(firstBeyondLimitIndex);
	}

	public int getFirstInResultIndex() {
		return firstInResultIndex;
	}

	public int getLastInResultIndex() {
		return lastInResultIndex;
	}

	public int getLastInOffsetIndex() {
		return lastInOffsetIndex;
	}

	public int getFirstBeyondLimitIndex() {
		return firstBeyondLimitIndex;
	}

}
