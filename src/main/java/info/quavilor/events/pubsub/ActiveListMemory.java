/*
 * Keeps per-query metrics in memory, keyed by the collection name joined to the query's string
 * form, and moves each entry between tracked and active states. reportQuery counts a miss and
 * promotes the entry to active while capacity allows, deriving a new TTL from the last
 * invalidation or expiry. update gives an entry its first TTL. The expiration queue callback and
 * reportInvalidation demote entries back to tracked. activeQueries counts entries that are both
 * active and hold a TTL. Every increment is paired with one decrement on demotion, and each change
 * builds a new QueryMetrics from the old one inside the map's atomic compute.
 */
package info.quavilor.events.pubsub;

import info.quavilor.events.MatchType;
import info.quavilor.events.pubsub.query.QueryMetrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import quavilor.bloomfilter.cachesketch.ExpirationQueue;
import quavilor.bloomfilter.cachesketch.ExpirationQueueMemory;

public class ActiveListMemory<T> implements ActiveList<T> {

  private ConcurrentHashMap<String, QueryMetrics> queries;
  ExpirationQueue<String> expirationQueue;
  private int expectedQueries;
  /**
   * Compared with expectedQueries as the capacity limit for promotions that are not hinted.
   */
  private AtomicLong activeQueries = new AtomicLong(0);
  /**
   * Blend weight for the measured invalidation interval against the previous TTL in reportQuery.
   */
  private double alpha;
  private int connections;
  /**
   * Replaced by alpha in the constructor, so expired entries grow their TTL by the same fraction.
   */
  double ttlGrowth = 0.1;
  private int minimalInterval;
  private double w = 1D;
  int invalidated = 0;
  int expired = 0;
  int activeActive = 0;

  public ActiveListMemory(int expectedQueries, double alpha, int connections, int minimalInterval) {
    this.expectedQueries = expectedQueries;
    this.alpha = alpha;
    this.ttlGrowth = alpha;
    this.connections = connections;
    // Stored multiplied by 1000, so an argument of 5 is held as 5000.
    this.minimalInterval = minimalInterval * 1000;
    queries = new ConcurrentHashMap<>(expectedQueries);
    // Runs when a key's TTL elapses. computeIfPresent does nothing for keys that are gone, for
    // example after clear.
    expirationQueue = new ExpirationQueueMemory<String>(item -> {
      queries.computeIfPresent(item.getItem(), (k,v) -> {
        v = new QueryMetrics(v);
        expireIfNeeded(v);
        return v;
      });
    });
  }

  /**
   * Only entries that are active, expired and given a TTL are demoted. This keeps the
   * decrement paired with the increment made whenever a TTL is set.
   */
  private void expireIfNeeded(QueryMetrics v) {
    if (v.isActive() && v.isExpired() && v.hasTTL()) {
      activeQueries.decrementAndGet();
      v.stateTransitionTo(QueryMetrics.QueryState.tracked);
    }
  }

  @Override
  public void setQueryCapacity(int allowedQueries) {
    this.expectedQueries = allowedQueries;
  }

  @Override
  public void setInvalidationWeight(double w) {
    this.w = w;
  }

  public QueryMetrics reportQuery(String collection, T query, boolean hinted) {
    return queries.compute(collection + query, (k,v) -> {
      if (v != null) {
        v = new QueryMetrics(v);
        v.incMisses();
        expireIfNeeded(v);
        if (!v.isActive()) {
          // Hinted queries skip the capacity check, so they can be promoted even when
          // activeQueries has reached expectedQueries.
          if (activeQueries.get() >= expectedQueries && !hinted) {
            //Not Active, Capacity hit, promote to tracked
            System.out.println("tracked->tracked");
            v.stateTransitionTo(QueryMetrics.QueryState.tracked);
          } else {
            //Not Active, Capacity not hit, promote to active
            v.stateTransitionTo(QueryMetrics.QueryState.active);
            Long ttl = null;
            // A positive last TTL update at or before the invalidation time means the entry was
            // invalidated while it held that TTL.
            if (v.getLastTTLUpdate() > 0 && v.getLastTTLUpdate() <= v.getInvalidationTimeStamp()) {
              //Query invalidated
              long actualTTL = v.getInvalidationTimeStamp() - v.getLastTTLUpdate();
              invalidated++;
              // Exponential smoothing. With alpha 0.5, a measured lifetime of 4000 ms and a
              // previous TTL of 10000 ms, the new TTL is 7000 ms.
              ttl =  (long) (alpha * actualTTL + (1 - alpha) * (v.getTTLValue(TimeUnit.MILLISECONDS)));
            } else {
              if (v.hasTTL()) {
                //Query expired
                expired++;
                // An entry that expired without invalidation gets a longer TTL. With ttlGrowth
                // 0.1, 2000 ms becomes 2200 ms, and any result under 1000 ms is raised to 1000.
                ttl = (long) (v.getTTLValue(TimeUnit.MILLISECONDS) * (1 + ttlGrowth));
                if (ttl < 1000)
                  ttl = 1000l;
              }
            }
            // ttl stays null for an entry that never got a TTL. Such an entry is active but not
            // counted until update assigns one.
            if (ttl != null) {
              v.setTTL(ttl);
              activeQueries.incrementAndGet();
              scheduleExpiration(collection, query, ttl, TimeUnit.MILLISECONDS);
            }
          }
        } else {
          //Query is active
          v.stateTransitionTo(QueryMetrics.QueryState.active);
          activeActive++;
        }
      } else {
        // First report of a key. The new entry has no TTL yet, so activeQueries is left alone in
        // both branches.
        if (activeQueries.get() >= expectedQueries && !hinted) {
          //Untracked, Capacity hit, promote to tracked
          v = new QueryMetrics(w, connections);
          v.incMisses();
          v.setCreation(System.currentTimeMillis());
          System.out.println("untracked->tracked");
          v.stateTransitionTo(QueryMetrics.QueryState.tracked);
        } else {
          //Untracked, Capacity not hit, promote to active
          v = new QueryMetrics(w, connections);
          v.setCreation(System.currentTimeMillis());
          v.incMisses();
          v.stateTransitionTo(QueryMetrics.QueryState.active);
        }
      }
      return v;
    });

  }

  @Override
  public QueryMetrics reportQuery(String collection, T query) {
    return reportQuery(collection, query, false);
  }

  @Override
  public QueryMetrics reportHintedQuery(String collection, T query) {
    return reportQuery(collection, query, true);
  }

  @Override
  public boolean reportInvalidation(String collection, T query, MatchType e) {
    AtomicBoolean invalidate = new AtomicBoolean(false);
    QueryMetrics queryMetrics = queries.computeIfPresent(collection + query, (k, v) -> {
      v = new QueryMetrics(v);
      // Returns true unless the entry is id-based and the event is a change. It stays false when
      // the key is unknown.
      invalidate.set(!v.isIds() || e != MatchType.change);
      // Undoes the count only for entries that were counted, which keeps activeQueries paired with
      // its increments.
      if (v.isActive() && v.hasTTL()) {
        activeQueries.decrementAndGet();
      }
      v.stateTransitionTo(QueryMetrics.QueryState.tracked);
      v.setInvalidationTimeStamp(System.currentTimeMillis());
      if (e == MatchType.add) {
        v.incAdds();
        v.incResultSize();
      } else if (e == MatchType.remove) {
        v.incRemoves();
        v.decResultSize();
      } else if (e == MatchType.change) {
        v.incChanges();
      }
      return v;
    });
    return invalidate.get();
  }

  @Override
  public void update(String collection, T query, QueryMetrics metrics, long resultSize, long ttl) {
    // The TTL is set only while the entry has none. The argument is taken in seconds and stored in
    // milliseconds. activeQueries grows here for an active entry and when reportQuery promotes an
    // entry with a TTL.
    queries.computeIfPresent(collection + query, (k,v) -> {
      v = new QueryMetrics(v);
      if(!v.hasTTL()) {
        // Seconds become milliseconds, for example 30 becomes 30000. An entry that already has a
        // TTL keeps it.
        v.setTTL(ttl * 1000);
        if (v.isActive()) {
          activeQueries.incrementAndGet();
        }
        // Scheduled in seconds, matching the unit of the argument.
        scheduleExpiration(collection, query, ttl, TimeUnit.SECONDS);
      }
      v.setResultSize(resultSize);
      return v;
    });
  }

  @Override
  public void clear() {
    queries.clear();
    // Resets the counter because every counted entry has just been removed.
    activeQueries.set(0);
  }

  @Override
  public void setTTLUpdateAlpha(double alpha) {
    this.alpha = alpha;
  }

  private void scheduleExpiration(String collection, T query, long ttl, TimeUnit unit) {
    // The queue receives nanoseconds, so 2 seconds becomes 2,000,000,000.
    long newTTL = TimeUnit.NANOSECONDS.convert(ttl, unit);
    expirationQueue.addTTL(collection+query, newTTL, TimeUnit.NANOSECONDS);
  }
}
