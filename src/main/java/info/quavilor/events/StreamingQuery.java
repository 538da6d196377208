/*
 * Describes a subscription to one app's bucket. It covers a filter query, an optional
 * sort/start/count window, the operations and match kinds of interest, and flags for an initial
 * result and for outdated notifications. The constructor normalizes the operations and match kinds
 * and derives a topic from the bucket, a canonical query string, and the sorted match and
 * operation names. getId prefixes the app and appends the flags, and that id drives equals,
 * hashCode and toString. StreamingQueryBuilder collects the parts and fills in default match kinds
 * before calling the constructor.
 */
package info.quavilor.events;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Class used to specify push-enabled queries with optional initial state
 **/
public class StreamingQuery extends AppSpecific {

	protected final Set<Operation> operations;
	protected final Set<MatchType> matchTypes;
	protected final String query;
	protected final String topic;
	protected final boolean initial;
	protected final String sort;
	protected final int start;
	protected final int count;
	protected final boolean orderByLimitOffset;

	/* lazy variables */
	protected transient String asString;
	/**
	 * Cached by getId. Being transient, it is dropped by Java serialization and rebuilt on the
	 * next call.
	 */
	protected transient String id;
	protected final boolean listeningForOutdated;

	@SuppressWarnings("unused")
	protected StreamingQuery() {
		super();
		operations = null;
		matchTypes = null;
		query = null;
		sort = null;
		start = -1;
		count = -1;
		listeningForOutdated = false;
		initial = false;
		topic = null;
		orderByLimitOffset = false;
	}

	protected StreamingQuery(Set<Operation> operations, Set<MatchType> matchTypes, String app, String bucket, String query, String sort, int count, int start, boolean listeningForOutdated, boolean initial) {
		super(app, bucket);
		// A null set, or one containing any, becomes {any} and other entries are discarded.
		// Otherwise the set is copied, so later changes to the caller's set have no effect.
		this.operations = new HashSet<Operation>(operations == null || operations.contains(Operation.any) ? Collections.singleton(Operation.any) : operations);
		// A null set, or one containing all, becomes {all}. Otherwise error is dropped, so {match,
		// error} becomes {match} and {error} becomes an empty set.
		this.matchTypes = new HashSet<MatchType>(matchTypes == null || matchTypes.contains(MatchType.all) ? Collections.singleton(MatchType.all) : matchTypes.stream().filter(m -> m != MatchType.error).collect(Collectors.toSet()));
		this.query = query;
		this.sort = sort;
		this.count = count;
		this.start = start;
		this.orderByLimitOffset = isOrderByLimitOffset(start, count, sort);
		this.listeningForOutdated = listeningForOutdated;
		this.initial = initial;
		// Uses the normalized sets, so a null operation set and {any} yield the same topic.
		this.topic = getTopic(bucket, this.query, this.start, this.count, this.sort, this.matchTypes, this.operations);
	}

	public static StreamingQueryBuilder create() {
		return new StreamingQueryBuilder();
	}

	public static StreamingQueryBuilder create(StreamingQuery query) {
		return new StreamingQueryBuilder(query);
	}

	public String getId() {
		if (id == null)
			id = "/" + app + "/" + topic + "/" + (initial ? "initial/" : "") + (listeningForOutdated ? "listeningForOutdated/" : "");
		return id;
	}

	public String getQuery() {
		return query;
	}

	public Set<MatchType> getMatchTypes() {
		return matchTypes;
	}

	public Set<Operation> getOperations() {
		return operations;
	}

	public boolean isStateless() {
		// Stateless only without an initial result, sort or window, and when every match kind is
		// match. An empty match set also passes allMatch.
		return !isInitial() && !isOrderByLimitOffset() && matchTypes.stream().allMatch(matchType -> matchType == MatchType.match);
	}

	public boolean isStateful() {
		return !isStateless();
	}

	public boolean isInitial() {
		return initial;
	}

	public String getTopic() {
		return topic;
	}

	public static String getTopic(String bucket, String query, int start, int count, String sort, Collection<MatchType> matchTypes, Collection<Operation> operations) {
		StringBuilder b = new StringBuilder();
		// TreeSet orders enum constants by declaration, so names join in a fixed order whatever
		// the input's iteration order. For example, {match, add} gives "add_match".
		for (MatchType match : new TreeSet<MatchType>(matchTypes)) {
			if (b.length() == 0)
				b.append(match.name());
			else
				b.append("_" + match.name());
		}
		String m = b.toString();

		b = new StringBuilder();
		// Declaration order is any, delete, insert, none, update, so {update, insert} gives
		// "insert_update".
		for (Operation op : new TreeSet<Operation>(operations)) {
			if (b.length() == 0)
				b.append(op.name());
			else
				b.append("_" + op.name());
		}
		String ops = b.toString();
		// For example, bucket "orders", query {"a":1}, count 10, {match} and {any} give
		// "orders/{"a":1}&count=10/match/any".
		return bucket + "/" + getCachableQueryString(query, start, count, sort) + "/" + m + "/" + ops;
	}

	@Override
	public String toString() {
		if (asString == null)
			asString = "{ " + getId() + " }";
		return asString;
	}

	/**
	 * @return true if this query has a non-empty query or uses sort, start or count
	 */
	public boolean isComplex() {
		return !isSimple();
	};

	/**
	 * @return true if this query has an empty query and uses neither sort, start nor count
	 */
	public boolean isSimple() {
		return !isOrderByLimitOffset() && isEmptyJSON(query);
	}

	/**
	 * Matches an empty or whitespace-only string, or "{}" with optional whitespace inside and
	 * around. "{ }" matches, {"a":1} does not.
	 */
	protected static Pattern emptyJSON = Pattern.compile("^\\s*(\\{\\s*\\})?\\s*$");

	public boolean isListeningForOutdated() {
		return listeningForOutdated;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals compares app:bucket, then the ids compare the topic and both flags.
		if (!(o instanceof StreamingQuery) || !super.equals(o))
			return false;
		StreamingQuery that = (StreamingQuery) o;
		return this.getId().equals(that.getId());
	}

	@Override
	public int hashCode() {
		// consistent with equals, which compares the normalized id
		return Objects.hashCode(getId());
	}

	/**
	 * Mutable builder with defaults start 0, count -1, no sort and both flags false. Operations
	 * start null, which the constructor turns into {any}.
	 */
	public static class StreamingQueryBuilder {

		protected Set<Operation> operations;
		protected Set<MatchType> matchTypes;
		protected String app;
		protected String bucket;
		protected String query;
		protected String sort = null;
		protected int start = 0;
		protected int count = -1;
		protected boolean listeningForOutdated = false;
		protected boolean initial = false;

		public StreamingQueryBuilder(StreamingQuery query) {
			// The sets are shared by reference here, already normalized, and the constructor
			// copies them again in build.
			this.operations = query.operations;

			this.matchTypes = query.matchTypes;

			this.app = query.app;

			this.bucket = query.bucket;

			this.query = query.query;

			this.sort = query.sort;

			this.count = query.count;

			this.start = query.start;

			this.listeningForOutdated = query.listeningForOutdated;

			this.initial = query.initial;

		}

		public StreamingQueryBuilder() {

		}

		public StreamingQueryBuilder operations(Operation... operations) {
			// Replaces any earlier set, and duplicate arguments collapse.
			this.operations = new HashSet<Operation>();
			for (Operation o : operations) {
				this.operations.add(o);
			}
			return this;
		}

		public StreamingQueryBuilder matchTypes(MatchType... matchTypes) {
			this.matchTypes = new HashSet<MatchType>();
			for (MatchType m : matchTypes) {
				this.matchTypes.add(m);
			}
			return this;
		}

		public StreamingQueryBuilder operations(Set<Operation> operations) {
			// The caller's set is kept by reference until build copies it.
			this.operations = operations;
			return this;
		}

		public StreamingQueryBuilder matchTypes(Set<MatchType> matchTypes) {
			this.matchTypes = matchTypes;
			return this;
		}

		public StreamingQueryBuilder app(String app) {
			this.app = app;
			return this;
		}

		public StreamingQueryBuilder bucket(String bucket) {
			this.bucket = bucket;
			return this;
		}

		public StreamingQueryBuilder query(String query) {
			this.query = query;
			return this;
		}

		public StreamingQueryBuilder sort(String sort) {
			this.sort = sort;
			return this;
		}

		public StreamingQueryBuilder start(int start) {
			this.start = start;
			return this;
		}

		public StreamingQueryBuilder count(int count) {
			this.count = count;
			return this;
		}

		public StreamingQueryBuilder listeningForOutdated(boolean listeningForOutdated) {
			this.listeningForOutdated = listeningForOutdated;
			return this;
		}

		public StreamingQueryBuilder initial(boolean initial) {
			this.initial = initial;
			return this;
		}

		public StreamingQuery build() {
			// With no match kinds given, the query listens only for match.
			if (matchTypes == null)
				matchTypes(MatchType.match);
			return new StreamingQuery(operations, matchTypes, app, bucket, query, sort, count, start, listeningForOutdated, initial);
		}
	}

	public String getSort() {
		return sort;
	}

	public static String getCachableQueryString(String query, int start, int count, String sort) {
		// A null, blank or "{}" query becomes "{}". Window parts are appended only when positive,
		// and sort only when not empty JSON. For example, query " ", start 5, count 0 and sort
		// {"t":1} give "{}&start=5&sort={"t":1}".
		if (isEmptyJSON(query))
			query = "{}";
		if (!isOrderByLimitOffset(start, count, sort))
			return query;
		StringBuilder builder = new StringBuilder(query);
		if (start > 0)
			builder.append("&start=").append(start);
		if (count > 0)
			builder.append("&count=").append(count);
		if (!isEmptyJSON(sort))
			builder.append("&sort=").append(sort);
		return builder.toString();
	}

	public boolean isOrderByLimitOffset() {
		return orderByLimitOffset;
	}

	public static boolean isOrderByLimitOffset(int start, int count, String sort) {
		// Start 0, count 0 or -1, and a null or blank sort all mean no window.
		return start > 0 || count > 0 || !isEmptyJSON(sort);
	}

	public static boolean isEmptyJSON(String string) {
		// A null string counts as empty.
		return string == null || emptyJSON.matcher(string).matches();
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}

}
