/*
 * Tracks per-query counters, result size, TTL timestamps and state, and flattens to and from
 * string fields. Instances come from the no-argument, copy or configured constructors, or are
 * parsed with fromList and fromMap. TTL methods read the wall clock each call and treat -1 as
 * unset. isIds weighs the share of changes against result size, using w and connections.
 */
package info.quavilor.events.pubsub.query;

import info.quavilor.events.MatchType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class QueryMetrics {

  /**
   * -1 means no TTL. hasTTL, getTTL and isInvalidated all test for this value.
   */
  private long expiration = -1;
  private boolean hinted = false;
  /**
   * Field names that fromMap reads. matchtypeToKey also returns the adds, changes and removes
   * keys.
   */
  public static final String changes_key = "changes";
  public static final String adds_key = "adds";
  public static final String removes_key = "removes";
  public static final String hinted_key = "hinted";
  public static final String misses_key = "misses";

  public static final String expires_key = "expires";
  public static final String created_key = "created";
  public static final String ttlupdated_key = "ttlupdated";
  public static final String invalidated_key = "invalidated";
  public static final String resultsize_key = "resultsize";
  private long changes = 0;
  private long adds = 0;
  private long removes = 0;
  private long misses = 0;

  /**
   * Stays 0 unless it is set or parsed from created_key.
   */
  private long creation;

  /**
   * Resolves to the nested enum with active, tracked and untracked, not the package-level
   * QueryState, because the member type shadows it.
   */
  private QueryState state = QueryState.untracked;

  private QueryState previousState = QueryState.untracked;

  private long resultSize = 0;
  private long lastTTLUpdate = -1;
  private long invalidationTimeStamp = -1;

  /**
   * w and connections feed only isIds. The copy constructor copies them, while fromMap leaves them
   * at the defaults of 1.0 and 6.
   */
  private double w = 1.0;
  private double connections = 6d;

  public void incChanges() {
    changes++;
  }

  public void incAdds() {
    adds++;
  }

  public void incResultSize() {
    resultSize++;
  }

  public void decResultSize() {
    resultSize--;
  }

  public void incMisses() {
    misses++;
  }

  public void incRemoves() {
    removes++;
  }

  public long getExpiration() {
    return expiration;
  }

  public void setExpiration(long expiration) {
    this.expiration = expiration;
  }

  public long getCreation() {
    return creation;
  }

  public boolean isHinted() {
    return hinted;
  }

  public void setHinted(boolean hinted) {
    this.hinted = hinted;
  }

  public void setChanges(long changes) {
    this.changes = changes;
  }

  public void setAdds(long adds) {
    this.adds = adds;
  }

  public void setRemoves(long removes) {
    this.removes = removes;
  }

  public void setMisses(long misses) {
    this.misses = misses;
  }

  /**
   * Changes must outweigh a threshold that rises with result size. Take adds 1, removes 1, changes
   * 8, resultSize 12, w 1 and connections 6: the ratio is 0.8, ceil(12/6) is 2, and the threshold
   * is 1 - 1/3 ≈ 0.667, so the result is true. Zero counts or zero size give false.
   */
  public boolean isIds() {

    return getAdds() + getRemoves() + getChanges() > 0 && getResultSize() > 0 &&
        w * ((getChanges() * 1.0) / ((getAdds() + getRemoves() + getChanges()))) > 1.0 -
            (1.0 / (1.0 + Math.ceil((getResultSize() * 1.0) / connections)));
  }

  public long getChanges() {
    return changes;
  }

  public long getAdds() {
    return adds;
  }

  public long getRemoves() {
    return removes;
  }

  public long getMisses() {
    return misses;
  }

  public void setCreation(long creation) {
    this.creation = creation;
  }

  public boolean isActive() {
    return state == QueryState.active;
  }

  /**
   * Unlike stateTransitionTo, this leaves previousState untouched.
   */
  public void setCurrentState(QueryState state) {
    this.state = state;
  }

  public QueryState getCurrentState() {
    return state;
  }

  public void stateTransitionTo(QueryState state) {
    this.previousState = this.state;
    this.state = state;
  }

  public void setPreviousState(QueryState state) {
    this.previousState = state;
  }

  public QueryState getPreviousState() {
    return previousState;
  }

  public long getLastTTLUpdate() {
    return lastTTLUpdate;
  }

  public void setLastTTLUpdate(long updated) {
    this.lastTTLUpdate = updated;
  }

  public long getResultSize() {
    return resultSize;
  }

  public void setResultSize(long resultSize) {
    this.resultSize = resultSize;
  }

  /**
   * Records the same instant as lastTTLUpdate, so expiration minus lastTTLUpdate recovers the ttl.
   */
  public void setTTL(long ttl) {
    long now = System.currentTimeMillis();
    this.expiration = now + ttl;
    this.lastTTLUpdate = now;
  }

  public Long getTTL() {
    return getTTL(TimeUnit.MILLISECONDS);
  }

  /**
   * Returns null without a TTL, and otherwise the remaining time clamped at 0. Conversion
   * truncates, so 1500 ms remaining gives 1 in SECONDS.
   */
  public Long getTTL(TimeUnit unit) {
    if (expiration == -1) {
      return null;
    }
    long ttl = unit.convert(expiration - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    return ttl > 0 ? ttl : 0;
  }

  /**
   * Gives the length of the TTL last set, not the remaining time. With both fields at -1 it
   * returns 0.
   */
  public long getTTLValue(TimeUnit unit) {
    return unit.convert(expiration - lastTTLUpdate, TimeUnit.MILLISECONDS);
  }

  /**
   * A query with no TTL also counts as expired.
   */
  public boolean isExpired() {
    Long ttl = getTTL();
    return ttl == null || ttl <= 0;
  }

  /**
   * Clears only expiration, so lastTTLUpdate keeps its last value.
   */
  public void resetTTL() {
    this.expiration = -1;
  }

  public long getInvalidationTimeStamp() {
    return invalidationTimeStamp;
  }

  /**
   * With expiration 5000, an invalidation timestamp of 4000 gives true and 6000 gives false. With
   * no TTL, any timestamp that has been set gives true.
   */
  public boolean isInvalidated() {
    return expiration > invalidationTimeStamp || (expiration == -1 && invalidationTimeStamp != -1);
  }

  public void setInvalidationTimeStamp(long invalidationTimeStamp) {
    this.invalidationTimeStamp = invalidationTimeStamp;
  }

  /**
   * A null argument leaves every default in place.
   */
  public QueryMetrics(QueryMetrics other) {
    if (other != null) {
      this.w = other.w;
      this.connections = other.connections;
      this.expiration = other.expiration;
      this.hinted = other.hinted;
      this.changes = other.changes;
      this.adds = other.adds;
      this.misses = other.misses;
      this.removes = other.removes;
      this.creation = other.creation;
      this.state = other.state;
      this.previousState = other.previousState;
      this.lastTTLUpdate = other.lastTTLUpdate;
      this.resultSize = other.resultSize;
      this.invalidationTimeStamp = other.invalidationTimeStamp;
    }
  }

  public QueryMetrics() {
  }

  public QueryMetrics(double w, int connections) {
    setConfigParams(w, connections);
  }

  public boolean hasTTL() {
    return expiration != -1;
  }

  public void setConfigParams(double w, int connections) {
    this.w = w;
    this.connections = connections;
  }

  public enum QueryState {
    active,
    tracked,
    untracked
  }

  /**
   * Reads alternating keys and values. An odd-length list throws IndexOutOfBoundsException on the
   * last key, and a repeated key keeps its last value.
   */
  public static QueryMetrics fromList(List<String> fields) {
    final Map<String, String> map = new HashMap<>(fields.size() / 2);
    for (int i = 0; i < fields.size(); i += 2) {
      map.put(fields.get(i), fields.get(i + 1));
    }

    return fromMap(map);
  }

  /**
   * Ignores unknown keys. State, previousState, w and connections keep their defaults, and a
   * non-numeric value throws NumberFormatException.
   */
  public static QueryMetrics fromMap(final Map<String, String> map) {
    QueryMetrics metrics = new QueryMetrics();

    for (Map.Entry<String, String> entry : map.entrySet()) {
      String val = entry.getValue();
      switch (entry.getKey()) {
        case changes_key:
          metrics.changes = Long.parseLong(val);
          break;
        case adds_key:
          metrics.adds = Long.parseLong(val);
          break;
        case removes_key:
          metrics.removes = Long.parseLong(val);
          break;
        case misses_key:
          metrics.misses = Long.parseLong(val);
          break;
        case expires_key:
          metrics.expiration = Long.parseLong(val);
          break;
        case created_key:
          metrics.creation = Long.parseLong(val);
          break;
        case ttlupdated_key:
          metrics.lastTTLUpdate = Long.parseLong(val);
          break;
        case invalidated_key:
          metrics.invalidationTimeStamp = Long.parseLong(val);
          break;
        case resultsize_key:
          metrics.resultSize = Long.parseLong(val);
          break;
        case hinted_key:
          // Only the exact string "1" counts as true.
          metrics.hinted = val.equals("1");
          break;
      }
    }
    return metrics;
  }

  /**
   * Any type other than add or change, including null, maps to removes_key.
   */
  public static String matchtypeToKey(MatchType matchType) {
    if (matchType == MatchType.add) {
      return adds_key;
    } else if (matchType == MatchType.change) {
      return changes_key;
    } else {
      return removes_key;
    }
  }
}
