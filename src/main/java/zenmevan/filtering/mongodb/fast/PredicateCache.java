/*
 * Caches query predicates and predicate helpers so that requests with the same operator, value and
 * path get one shared instance, and keeps sorted comparison state for each field. getPredicate and
 * getPredicateHelper look up a PredicateKey, build the object for the operator on a miss, store
 * it, and record the calling query in two reverse maps. remove uses those maps to evict entries
 * once the last query using them is gone. getComparator registers a value to compare against for a
 * field, and setComparator later feeds one document value for that field and updates every
 * registered wrapper of that field.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.predicate.All;
import zenmevan.filtering.mongodb.fast.predicate.ComparatorWrapper;
import zenmevan.filtering.mongodb.fast.predicate.ElemMatch;
import zenmevan.filtering.mongodb.fast.predicate.Equals;
import zenmevan.filtering.mongodb.fast.predicate.Exists;
import zenmevan.filtering.mongodb.fast.predicate.GreaterThan;
import zenmevan.filtering.mongodb.fast.predicate.GreaterThanEquals;
import zenmevan.filtering.mongodb.fast.predicate.In;
import zenmevan.filtering.mongodb.fast.predicate.LessThan;
import zenmevan.filtering.mongodb.fast.predicate.LessThanEquals;
import zenmevan.filtering.mongodb.fast.predicate.Mod;
import zenmevan.filtering.mongodb.fast.predicate.ModValue;
import zenmevan.filtering.mongodb.fast.predicate.NearSphere;
import zenmevan.filtering.mongodb.fast.predicate.NotEquals;
import zenmevan.filtering.mongodb.fast.predicate.NotIn;
import zenmevan.filtering.mongodb.fast.predicate.Predicate;
import zenmevan.filtering.mongodb.fast.predicate.PredicateHelper;
import zenmevan.filtering.mongodb.fast.predicate.Regex;
import zenmevan.filtering.mongodb.fast.predicate.Size;
import zenmevan.filtering.mongodb.fast.values.RegexType;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import info.quavilor.util.UnmodifiableList;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredicateCache {
  private final static Logger LOG = LoggerFactory.getLogger(PredicateCache.class);

  // we will share all predicates and predicate helpers between all queries!
  private Map<PredicateKey, Predicate> allPredicates = new HashMap<>();
  /**
   * Maps a field path to a value type, then to the comparison values of that type, sorted by
   * TypedValue's comparator. Each value maps to the single ComparatorWrapper that getComparator
   * hands out for it.
   */
  private Map<List<String>, Map<Type, TreeMap<TypedValue, ComparatorWrapper>>>
    comparisonValues;
  private Map<PredicateKey, PredicateHelper> allPredicateHelpers = new HashMap<>();

  // this datastructure is there to manage deleting queries (when the reference within the multimap
  // is gone, we delete predicates and predicates helpers that were only build for that query)
  private Map<EfficientQuery, Set<PredicateKey>> predicatesByQuery;
  /**
   * Reverse of predicatesByQuery; holds keys of both predicates and helpers. The two kinds stay
   * apart because helper keys use a rewritten operator name, so a $mod predicate and a $mod helper
   * on the same path and value are counted separately.
   */
  private Map<PredicateKey, Set<EfficientQuery>> queriesByPredicate;
  private Map<PredicateKey, Set<ComparatorWrapper>> comparatorWrappersByPredicate;

  public PredicateCache() {
    comparisonValues = new HashMap<>();
    predicatesByQuery = new HashMap<>();
    queriesByPredicate = new HashMap<>();
    comparatorWrappersByPredicate = new HashMap<>();
  }

  /**
   * Returns the cached predicate for this operator, value and path, building it on first request.
   * Every successful call, hit or miss, registers efficientQuery as a user so remove can later
   * tell when the predicate is unused. Keys compare values with TypedValue.equals, so equal values
   * from different queries hit the same entry.
   */
  public Predicate getPredicate(List<String> path, String operator, TypedValue value,
      EfficientQuery efficientQuery) {
    PredicateKey predicateID = new PredicateKey(operator, value, path);

    Predicate predicate = allPredicates.get(predicateID);

    if (predicate == null) {
      switch (operator) {
        case "$in":
          try {
            // The cast is unchecked because of erasure: it fails only when value.value is not a
            // List at all, and the elements are not checked here. The warning is logged and the
            // exception rethrown, so nothing is cached or recorded.
            predicate = new In(this, path, (List<TypedValue>) value.value, efficientQuery);
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected List<TypedValue>, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          break;
        case "$all":
          try {
            predicate = new All(this, path, (List<TypedValue>) value.value, efficientQuery);
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected List<TypedValue>, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          break;
        case "$nin":
          try {
            predicate = new NotIn(this, path, (List<TypedValue>) value.value, efficientQuery);
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected List<TypedValue>, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          break;
        case "$mod":
          try {
            predicate = new Mod(this, path, (List<TypedValue>) value.value, efficientQuery);
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected List<TypedValue>, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          break;
        case "$lt":
          predicate = new LessThan(this, path, value, efficientQuery);
          break;
        case "$lte":
          predicate = new LessThanEquals(this, path, value, efficientQuery);
          break;
        case "$eq":
          predicate = new Equals(this, path, value, efficientQuery);
          break;
        case "$ne":
          predicate = new NotEquals(this, path, value, efficientQuery);
          break;
        case "$gt":
          predicate = new GreaterThan(this, path, value, efficientQuery);
          break;
        case "$gte":
          predicate = new GreaterThanEquals(this, path, value, efficientQuery);
          break;
        case "$elemMatch":
          try {
            // $elemMatch carries a nested parsed query as its value instead of a plain value, and
            // this predicate is built without the cache.
            predicate = new ElemMatch(path, (EfficientFilterQuery) value.value, efficientQuery);
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected EfficientQuery, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          break;
        case "$exists":
          predicate = new Exists(path, value, efficientQuery);
          break;
        // $date is built as an Equals on a date-typed copy of the value, but it is cached under
        // the "$date" key. It therefore does not share an entry with a "$eq" predicate on the same
        // date.
        case "$date":
          predicate =
              new Equals(this, path, new TypedValue(Type.TYPE_DATE, value.value), efficientQuery);
          break;
        case "$size":
          // $size expects a BigDecimal value. Any other type fails with ClassCastException,
          // without the warning that the list cases log.
          predicate = new Size(path, (BigDecimal) value.value, efficientQuery);
          break;
        case "$nearSphere":
          predicate = new NearSphere(path, value, efficientQuery);
          break;
        case "$regex":
          // Here the TypedValue itself, not its payload, must be a RegexType.
          predicate = new Regex(path, (RegexType) value, efficientQuery);
          break;
        // Unknown operators throw before caching and before recordUse, so a failed lookup leaves
        // no bookkeeping behind.
        default:
          throw new IllegalArgumentException("Sorry, query format is not supported, yet! "
              + "Unknown predicate under key \"" + path + "\":" + value.toString());
      }

      // Store the newly created predicate so that we can reuse it in other queries
      allPredicates.put(predicateID, predicate);
    }

    recordUse(predicateID, efficientQuery);

    return predicate;
  }

  /**
   * Follows the same lookup, build, then record flow as getPredicate, but for helpers. helperType
   * only fixes T for the caller. Building the helper key throws IllegalArgumentException for any
   * operator other than $mod.
   */
  public <T> PredicateHelper<T> getPredicateHelper(List<String> path, String operator,
      TypedValue value, Class<T> helperType, EfficientQuery efficientQuery) {
    PredicateKey predicateID = new PredicateKey(operator, value, path, true);

    PredicateHelper<T> helper = allPredicateHelpers.get(predicateID);

    if (helper == null) {
      switch (operator) {
        case "$mod":
          List<TypedValue> values;
          try {
            values = (List<TypedValue>) value.value;
          } catch (ClassCastException e) {
            LOG.warn(
                "Should be impossible: Casting failed! Expected List<TypedValue>, but found {}{}",
                value.value, value.value == null ? "" : " (type: " + value.value.getClass() + ")");
            throw e;
          }
          // Expects [divisor, remainder]. The helper takes only the divisor, from the first
          // element; for example, [4, 1] gives divisor 4. A null list or one of any other length
          // throws.
          if (values != null && values.size() == 2) {
            // longValue drops any fraction, so 4.7 becomes 4 and 0.5 becomes 0, which the check
            // below rejects.
            long divisor = ((BigDecimal) values.get(0).value).longValue();
            if (divisor == 0) {
              throw new IllegalArgumentException("divisor must not be 0!");
            }

            helper = (PredicateHelper<T>) new ModValue(path, divisor);
            allPredicateHelpers.put(predicateID, helper);
            // The break sits inside the if and the else throws, so this case never falls through
            // to default.
            break;
          } else {
            throw new IllegalArgumentException(
                "expected array of size 2 [divisor, remainder] for $mod predicate, but got: "
                    + values);
          }
        default:
          throw new IllegalArgumentException(
              "Sorry, query format is not supported, yet! Cannot find predicate helper in \""
                  + path + "\" with operator " + operator + " and value " + value.toString());
      }
    }

    recordUse(predicateID, efficientQuery);

    return helper;
  }

  /**
   * Bookkeeping for remove(), for every query that uses a predicate or helper, cached or not.
   */
  private void recordUse(PredicateKey predicateID, EfficientQuery efficientQuery) {
    // Both directions are filled on each call, and remove relies on every key in predicatesByQuery
    // having a set here. The sets absorb repeated requests by the same query.
    queriesByPredicate.computeIfAbsent(predicateID, x -> new HashSet<>()).add(efficientQuery);
    this.predicatesByQuery.computeIfAbsent(efficientQuery, x -> new HashSet<>())
        .add(predicateID);
  }

  /**
   * Pushes one document value for the field into each registered wrapper of that field, so that
   * each wrapper holds how this value compares with its own value. A field with no registered
   * values gets an empty map and nothing happens; getOrDefault avoids creating an entry for it.
   */
  public void setComparator(UnmodifiableList<String> field, TypedValue value) {
    Map<Type, TreeMap<TypedValue, ComparatorWrapper>> comparisonValueMap =
      comparisonValues.getOrDefault(field, Collections.emptyMap());

    for (Map.Entry<Type, TreeMap<TypedValue, ComparatorWrapper>> mapEntry : comparisonValueMap
        .entrySet()) {
      Type type = mapEntry.getKey();
      TreeMap<TypedValue, ComparatorWrapper> map = mapEntry.getValue();

      if (type == value.type && type != Type.TYPE_ARRAY) {
        // value in document is the same type as value in predicate and no arrays

        Map.Entry<TypedValue, ComparatorWrapper> GEEntry = map.ceilingEntry(value); // >=
        boolean lessThan = true;
        boolean greaterThan = false;

        for (Map.Entry<TypedValue, ComparatorWrapper> entry : map.entrySet()) {
          // iterate over ordered values by type
          entry.getValue().setLastSeen(value);

          // Identity comparison is enough because ceilingEntry returns the map's own key object.
          if (GEEntry != null && GEEntry.getKey() == entry.getKey()) {
            // first predicate value not less than document value
            lessThan = false;
          }
          // Example with stored values 3, 5, 7, 9 and document value 5: the ceiling is 5, so 3 is
          // marked GT without comparing. Then 5 is compared, and 7 too when the result for 5 lacks
          // the LT bit. Once a result carries that bit, greaterThan is set and later entries such
          // as 9 are marked LT without comparing.
          if (lessThan) {
            // predicate value less than document value
            entry.getValue().setComparator(ComparatorWrapper.GT);
          } else if (greaterThan) {
            // predicate value greater than document value
            entry.getValue().setComparator(ComparatorWrapper.LT);
          } else {
            // The result compares the document value with the stored value and may combine flags,
            // hence the bit test instead of an equality check.
            int comparator = value.compareTo(entry.getValue().getValue());
            // Set comparator (GR, EQ, LS)
            if ((comparator & ComparatorWrapper.LT) != 0) {
              greaterThan = true;
            }
            entry.getValue().setComparator(comparator);
          }
        }
      } else if (type == Type.TYPE_ARRAY || value.type == Type.TYPE_ARRAY) {
        // document or predicate value is an array
        for (ComparatorWrapper comparator : map.values()) {
          int c = value.compareTo(comparator.getValue());
          comparator.setComparator(c);

        }
      } else {
        // different value types -> never equals
        for (ComparatorWrapper comparator : map.values()) {
          comparator.setComparator(ComparatorWrapper.INCOMPARABLE);
        }
      }
    }

  }

  /**
   * Creates the field map, the type bucket and the wrapper as needed. Values equal under
   * TypedValue's comparator get the same wrapper instance, which is the one setComparator later
   * updates.
   */
  public ComparatorWrapper getComparator(List<String> field, TypedValue value) {
    Map<Type, TreeMap<TypedValue, ComparatorWrapper>> comparisonValueMap =
            comparisonValues.computeIfAbsent(field, x -> new ConcurrentHashMap<>());
    TreeMap<TypedValue, ComparatorWrapper> map = comparisonValueMap
            .computeIfAbsent(value.type, type -> new TreeMap<>(TypedValue::getComparator));
    return map.computeIfAbsent(value, ComparatorWrapper::new);

  }

  /**
   * Drops cached predicates, helpers, comparison values and usage bookkeeping, so later calls
   * rebuild them from scratch. Instances already handed out are left as they are.
   */
  public void clear() {
    allPredicateHelpers.clear();
    allPredicates.clear();
    comparisonValues.clear();
    predicatesByQuery.clear();
    queriesByPredicate.clear();
  }

  /**
   * Unregisters a query; a key is evicted only when no other query has recorded it. A query that
   * was never recorded, or was already removed, is a no-op. Entries in comparisonValues are kept.
   */
  public void remove(EfficientQuery efficientQuery) {
    // remove predicates that were only used for the query
    Set<PredicateKey> predicates = predicatesByQuery.remove(efficientQuery);
    if(predicates != null){
      for (PredicateKey predicateID: predicates){
        // The set exists because recordUse always fills both maps together.
        Set<EfficientQuery>  queries = queriesByPredicate.get(predicateID);
        queries.remove(efficientQuery);
        if(queries.isEmpty()){
          queriesByPredicate.remove(predicateID);
          allPredicateHelpers.remove(predicateID);
          allPredicates.remove(predicateID);
          // TODO inform (array)ComparatorWrappers
        }
      }
    }
  }

  /**
   * Serves as the key for both caches: operator, value and path. Equality ignores the enclosing
   * cache instance.
   */
  public class PredicateKey {

    private final String operator;
    private final TypedValue value;
    private final List<String> path;
    /**
     * hash is computed lazily, and 0 means not yet computed, so a key whose real hash is 0
     * recomputes it on every call. Path and value are stored by reference, so changing them after
     * insertion breaks lookups.
     */
    private int hash = 0;

    public PredicateKey(String operator, TypedValue value, List<String> path, boolean helper) {
      this.operator = getOperator(operator, helper);
      this.path = path;
      this.value = value;
    }

    public PredicateKey(String operator, TypedValue value, List<String> path) {
      this(operator, value, path, false);
    }

    /**
     * Helper keys replace "$mod" with ModValue's simple name, so they never equal the $mod
     * predicate key with the same value and path.
     */
    private String getOperator(String operator, boolean helper){
      if(!helper){
        return operator;
      }
      switch (operator) {
        case "$mod":
          return ModValue.class.getSimpleName();
      }
      throw new IllegalArgumentException(
              "illegal operator for predicate helper: " + operator);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      PredicateKey that = (PredicateKey) o;

      if (operator != null ? !operator.equals(that.operator) : that.operator != null)
        return false;
      if (value != null ? !value.equals(that.value) : that.value != null)
        return false;
      // Lists compare element by element, so two distinct path lists with the same names match.
      return path != null ? path.equals(that.path) : that.path == null;
    }

    @Override
    public int hashCode() {
      if(hash == 0) {
        int result = operator != null ? operator.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        hash = result;
      }
      return hash;
    }
  }
}
