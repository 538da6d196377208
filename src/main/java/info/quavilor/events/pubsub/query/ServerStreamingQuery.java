/*
 * A server-side streaming query that adds to StreamingQuery an SLA type, a query partition, a root
 * flag, slack, a normalized offset and limit, a sort string that always holds an id criterion, and
 * a transient result. Instances come only from the nested builder, which fills in a default SLA
 * and match types before calling the private constructor; the copy methods go through the same
 * builder. The matching methods decide whether an update needs processing and whether the client
 * asked for a match, combining operation, match type, outdated state and position against the
 * offset/limit window. getId caches a key built from the parent id and the server fields, and
 * equals compares those keys.
 */
package info.quavilor.events.pubsub.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.events.MatchType;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.StreamingQuery;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.result.OrderedQueryResult;
import info.quavilor.events.pubsub.query.result.QueryResult;
import info.quavilor.events.pubsub.query.result.SLAType;
import info.quavilor.events.pubsub.query.result.UnorderedQueryResult;
import info.quavilor.util.JSONSortConverter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ServerStreamingQuery extends StreamingQuery {

	private static JSONSortConverter helper = new JSONSortConverter();

	/**
	 * Returned by addIDSortCriterion when the given sort is empty, so every query ends up with
	 * some ordering on id.
	 */
	public static final String sortByID = "{\"id\":1}";

	/**
	 * Only these string forms count as sort directions; any other value leaves the id direction
	 * unchanged.
	 */
	private static final Set<String> permittedSortDirections = new HashSet<String>(Arrays.asList("1", "-1"));

	protected final int offset;
	protected final int limit;

	private final SLAType type;
	/**
	 * The SLA and result are transient, so Java serialization and Gson both skip them.
	 */
	private transient QuerySLA sla;
	protected transient QueryResult result;

	private final String sortWithID;

	private final boolean root;
	private final long queryPartition;
	
	/**
	 * When above zero, slack becomes part of the cached id, so queries that differ only in slack
	 * are not equal.
	 */
	private final int slack;

	/**
	 * Final fields must all be set here, so this no-argument path fills them with -1, false or
	 * null.
	 */
	@SuppressWarnings("unused")
	private ServerStreamingQuery() {
		super();
		type = null;
		queryPartition = -1;
		sortWithID = null;
		root = false;
		limit = -1;
		offset = -1;
		slack = -1;
	}

	private ServerStreamingQuery(Set<Operation> operations, Set<MatchType> matchTypes, String app, String bucket,
			String query, SLAType type, QuerySLA sla, QueryResult result, Long queryPartition, String sort, int count,
			int limit, int start, int offset, int slack, boolean root, boolean listeningForOutdated, boolean initial) {
		super(operations, matchTypes, app, bucket, query, sort, count, start, listeningForOutdated, initial);
		// A positive limit wins; otherwise count decides, and a count below 1 means no limit, e.g.
		// limit 0 and count 0 gives Integer.MAX_VALUE, while limit 0 and count 10 gives 10.
		this.limit = (limit > 0) ? limit : (count < 1 ? Integer.MAX_VALUE : Math.max(0, count));
		// A positive offset wins; otherwise start is used with negatives clamped to 0, e.g. start
		// -3 gives offset 0.
		this.offset = (offset > 0) ? offset : Math.max(0, start);
		this.sortWithID = addIDSortCriterion(sort);
		this.queryPartition = queryPartition;
		this.sla = sla;
		this.result = result;
		this.slack = slack;
		this.root = root;
		this.type = type;
	}

	/**
	 * An existing id key returns the input string unchanged; otherwise id is appended with the
	 * direction of the last field holding 1 or -1, so {"name":-1} becomes {"name":-1,"id":-1} and
	 * {"a":"x"} becomes {"a":"x","id":1}.
	 */
	public static String addIDSortCriterion(String sort) {
		if (isEmptyJSON(sort))
			return sortByID;

		JsonObject json = helper.parse(sort);
		int sortDirection = 1;
		for (Map.Entry<String, JsonElement> e : json.entrySet()) {
			String field = e.getKey();
			if (field.equals("id")) {
				return sort;
			}
			if (e.getValue().isJsonPrimitive() && permittedSortDirections.contains(e.getValue().getAsString())) {
				sortDirection = e.getValue().getAsInt();
			}
		}
		json.addProperty("id", sortDirection);
		return json.toString();
	}

	public static ServerStreamingQueryBuilder create() {
		return new ServerStreamingQueryBuilder();
	}

	public static ServerStreamingQueryBuilder create(ServerStreamingQuery query) {
		return new ServerStreamingQueryBuilder(query);
	}
	
	public static ServerStreamingQueryBuilder create(StreamingQuery query) {
		return new ServerStreamingQueryBuilder(query);
	}

	/**
	 * Built once and cached in the inherited id field: the parent id, then type, then "qp:<n>/"
	 * when the partition is above 0, "root/" when root, and "slack:<n>/" when slack is above 0.
	 */
	public String getId() {
		if (id == null) {
			id = super.getId() + type + "/" + ((queryPartition > 0) ? "qp:" + queryPartition + "/" : "")
					+ ((root) ? "root/" : "")+((slack>0)?"slack:"+slack+"/":"");
		}
		return id;
	}

	public long getQueryPartition() {
		return queryPartition;
	}

	/**
	 * Lazily creates a default SLA, so code that must tell absence apart calls hasSLA first.
	 */
	public QuerySLA getSLA() {
		if (sla == null) {
			sla = new QuerySLA();
		}
		return sla;
	}
	
	public boolean hasSLA() {
		return sla != null;
	}

	public boolean isRoot() {
		return root;
	}

	public void setSla(QuerySLA sla) {
		this.sla = sla;
	}

	/**
	 * Two queries are equal only if the parent equality holds and their cached ids match.
	 */
	public boolean equals(Object o) {
		if ((o instanceof ServerStreamingQuery) && super.equals(o)) {
			ServerStreamingQuery that = (ServerStreamingQuery) o;
			return this.getId().equals(that.getId());
		}

		return false;
	}
	
	public boolean deepEquals(Object o) {
		if(!equals(o))
			return false;
		
		ServerStreamingQuery that = (ServerStreamingQuery) o;
		// hasSLA is checked before getSLA so the comparison never creates an SLA; two queries
		// without one count as equal on that point.
		return Objects.equals(this.result, that.result) 
				&& (this.hasSLA() ? (that.hasSLA() && Objects.equals(this.getSLA(), that.getSLA())) : !that.hasSLA()); 
	}

	/**
	 * Hashes only the query string, with a null query hashing to 0.
	 */
	public int hashCode() {
		return (query == null) ? 0 : query.hashCode();
	}

	/**
	 * copyResult shares the same result instance, nullResult leaves none, and otherwise a fresh
	 * empty result is made, ordered only when needsOrderMaintenance holds.
	 */
	private ServerStreamingQuery copy(boolean nullResult, boolean copyResult) {
		return create()
				.root(root)
				.initial(initial)
				.app(app)
				.bucket(bucket)
				.matchTypes(matchTypes)
				.operations(operations)
				.query(query)
				.type(type)
				.queryPartition(queryPartition)
				.listeningForOutdated(listeningForOutdated)
				.sla(sla)
				.sort(sort)
				.start(start)
				.offset(offset)
				.count(count)
				.limit(limit)
				.slack(slack)
				.result(copyResult ? result : (nullResult ? null : 
					(needsOrderMaintenance() ? new OrderedQueryResult() : new UnorderedQueryResult() )))
				.build();
	}

	public ServerStreamingQuery copyWithoutResult() {
		return copy(true, false);
	}

	public ServerStreamingQuery copyWithEmptyResult() {
		return copy(false, false);
	}

	public ServerStreamingQuery copyWithResult() {
		return copy(false, true);
	}

	public boolean matchesOperation(Operation operation) {
		return getOperations().contains(Operation.any) || getOperations().contains(operation);
	}

	public boolean matchesOperation(ObjectUpdate change) {
		return matchesOperation(change.getOperation());
	}

	/**
	 * An initial query accepts every initial match; an indirect match is tested as Operation.none
	 * rather than by its triggering update.
	 */
	public boolean matchesOperation(ServerObjectMatch match) {
		return (isInitial() && match.isInitial()) || matchesOperation(
				(match.isIndirect()) ? Operation.none : match.getTriggeringUpdate().getOperation());
	}

	public boolean hasReadRights(ObjectUpdate change) {
		return isRoot() || change.isPublic();
	}

	public boolean isListeningForOutdated() {
		return listeningForOutdated;
	}

	/**
	 * Stateful queries process every change whatever its operation; the app-specific bucket check
	 * can be skipped by passing false.
	 */
	public boolean needsProcessing(ObjectUpdate change, boolean checkBucketAndApp) {
		return ((matchesOperation(change) || isStateful())
				&& (!checkBucketAndApp || Objects.equals(getAppSpecificBucket(), change.getAppSpecificBucket())));
	}

	public boolean needsProcessing(ObjectUpdate change) {
		return needsProcessing(change, true);
	}

	/**
	 * Error matches always pass; non-outdated matches pass via all, an exact type, changeIndex
	 * covered by change, or a matching-family type covered by match; outdated matches pass only
	 * when listening for outdated and either remove was requested or both sides involve a matching
	 * type.
	 */
	public boolean matchesMatchType(MatchType matchType, boolean outdated) {
		return matchType == MatchType.error ||
			(!outdated &&
				(matchTypes.contains(MatchType.all) ||
					matchTypes.contains(matchType) ||
					(matchType == MatchType.changeIndex && matchTypes.contains(MatchType.change)) ||
					(matchTypes.contains(MatchType.match) && MatchType.isMatchingType(matchType))
				)
			) ||
			(outdated && isListeningForOutdated()
				&& ((matchType == MatchType.remove && matchTypes.contains(MatchType.remove)) ||
					(MatchType.isMatchingType(matchType) && MatchType.containsMatchingType(matchTypes))
					)
				);
	}

	public boolean matchesMatchType(ServerObjectMatch match) {
		return matchesMatchType(match.getMatchType(), match.isOutdated());
	}

	/**
	 * For limit/offset ordered queries, a match must touch the window by its new or old index, or
	 * cross the offset boundary; other queries only check operation and match type.
	 */
	public boolean isRequestedByClient(ServerObjectMatch match) {
		return (match.getMatchType() == MatchType.error
				|| (isInitial() && match.isInitial()))
				|| (matchesOperation(match)
				&& matchesMatchType(match)
				&& (
					!isOrderByLimitOffset()
					|| (
						isInResult(match.getIndex())
						|| isInResult(match.getBeforeIndex())
						|| isOffsetChange(match.getIndex(), match.getBeforeIndex())
					)
				)
			)
		;
	}

	/**
	 * With offset 10 and limit 5, index 14 is inside and 15 is not.
	 */
	private boolean isInResult(int index) {
		// compare the distance to the offset so an unbounded limit cannot overflow
		return index >= offset && index - offset < limit;
	}

	private boolean isOffset(int index) {
		// Negative indexes are never treated as lying in the skipped offset region.
		return index >= 0 && index < offset;
	}

	/**
	 * True when exactly one of the two indexes lies before the offset, so argument order does not
	 * matter; with offset 3, indexes 5 and 1 give true.
	 */
	private boolean isOffsetChange(int before, int now) {
		return (isOffset(before) && !isOffset(now)) ||
			(!isOffset(before) && isOffset(now));
	}

	public void dropResultSet() {
		result = null;
	}

	public String getSortWithID() {
		return sortWithID;
	}

	public String getSort() {
		return sort;
	}

	public int getOffset() {
		return offset;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Non-invalidate ordered queries always need order maintenance; invalidate queries need it
	 * only with an offset, or when all or changeIndex is requested.
	 */
	public boolean needsOrderMaintenance() {
		return isOrderByLimitOffset() &&
			(!isInvalidate() || (offset > 0 || matchTypes.contains(MatchType.all) || matchTypes.contains(MatchType.changeIndex)));
	}

	public QueryResult getResult() {
		return result;
	}
	
	public boolean hasNonemptyResult() {
		return result!=null && result.hasResultSet();
	}

	public void setResult(QueryResult result) {
		this.result = result;
	}

	public int getSlack() {
		return slack;
	}

	public boolean isInvalidate() {
		return type == SLAType.invalidate;
	}

	public boolean isNotify() {
		return type == SLAType.notify;
	}

	public SLAType getType() {
		return type;
	}
	
	public boolean isExplicitInitialResultRequest() {
		return sla != null && sla.isInitialResultRequest();
	}
	
	public boolean isExplicitTTLExtensionRequest() {
		return sla != null && sla.isTTLExtensionRequest();
	}

	/**
	 * Defaults: notify type, partition -1, slack 0, and limit and offset 0, which lets the
	 * constructor derive them from count and start.
	 */
	public static class ServerStreamingQueryBuilder extends StreamingQueryBuilder {
		private long queryPartition = -1;
		private QueryResult result;
		private SLAType type = SLAType.notify;
		private QuerySLA sla;
		private int slack = 0;
		private int limit = 0;
		private int offset = 0;
		private boolean root = false;

		public ServerStreamingQueryBuilder(StreamingQuery query) {
			super(query);
		}

		/**
		 * Limit and offset are not copied and stay 0, so the constructor derives them again from
		 * whatever count and start the builder holds.
		 */
		public ServerStreamingQueryBuilder(ServerStreamingQuery query) {
			this((StreamingQuery) query);
			queryPartition = query.queryPartition;
			type(query.type);
			sla = query.sla;
			result = query.result;
			slack = query.slack;
			root = query.root;
		}

		public ServerStreamingQueryBuilder() {
			super();
		}

		/**
		 * Replaces any earlier set with a new HashSet, so duplicate arguments collapse.
		 */
		public ServerStreamingQueryBuilder operations(Operation... operations) {
			this.operations = new HashSet<Operation>();
			for (Operation o : operations) {
				this.operations.add(o);
			}

			return this;
		}

		public ServerStreamingQueryBuilder matchTypes(MatchType... matchTypes) {
			this.matchTypes = new HashSet<MatchType>();
			for (MatchType m : matchTypes) {
				this.matchTypes.add(m);
			}

			return this;
		}

		/**
		 * Stores the caller's set reference rather than a copy.
		 */
		public ServerStreamingQueryBuilder operations(Set<Operation> operations) {
			this.operations = operations;
			return this;
		}

		public ServerStreamingQueryBuilder matchTypes(Set<MatchType> matchTypes) {
			this.matchTypes = matchTypes;
			return this;
		}

		public ServerStreamingQueryBuilder app(String app) {
			this.app = app;
			return this;
		}

		public ServerStreamingQueryBuilder bucket(String bucket) {
			this.bucket = bucket;
			return this;
		}

		public ServerStreamingQueryBuilder query(String query) {
			this.query = query;
			return this;
		}

		public ServerStreamingQueryBuilder queryPartition(long queryPartition) {
			this.queryPartition = queryPartition;
			return this;
		}
		
		public ServerStreamingQueryBuilder sla(QuerySLA sla) {
			this.sla = sla;
			return this;
		}

		public ServerStreamingQueryBuilder result(QueryResult result) {
			this.result = result;
			return this;
		}

		public ServerStreamingQueryBuilder type(SLAType type) {
			this.type = type;
			return this;
		}

		public ServerStreamingQueryBuilder sort(String sort) {
			this.sort = sort;
			return this;
		}

		public ServerStreamingQueryBuilder start(int start) {
			this.start = start;
			return this;
		}

		public ServerStreamingQueryBuilder count(int count) {
			this.count = count;
			return this;
		}

		public ServerStreamingQueryBuilder slack(int slack) {
			this.slack = slack;
			return this;
		}

		public ServerStreamingQueryBuilder offset(int offset) {
			this.offset = offset;
			return this;
		}

		public ServerStreamingQueryBuilder limit(int limit) {
			this.limit = limit;
			return this;
		}

		public ServerStreamingQueryBuilder root(boolean root) {
			this.root = root;
			return this;
		}

		public ServerStreamingQueryBuilder listeningForOutdated(boolean listeningForOutdated) {
			this.listeningForOutdated = listeningForOutdated;
			return this;
		}

		public ServerStreamingQueryBuilder initial(boolean initial) {
			this.initial = initial;
			return this;
		}

		/**
		 * A missing SLA or match-type set is filled in here, so every built query has both.
		 */
		public ServerStreamingQuery build() {
			//If no SLA, initialize with default
			if(sla == null)
				sla(new QuerySLA());
			//If no match types, default to match
			if(matchTypes == null)
				matchTypes(MatchType.match);
			return new ServerStreamingQuery(operations, matchTypes, app, bucket, query, type, sla, result, queryPartition,
					sort, count, limit, start, offset, slack, root, listeningForOutdated, initial);
		}
	}

}
