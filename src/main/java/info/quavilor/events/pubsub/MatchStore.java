/*
 * Storage contract for query matches spread over numbered object partitions. Every convenience
 * overload funnels into the abstract init, persist, remove and get. When partitions are not given,
 * they default to 0 through getObjectPartitions() minus one. store first reduces a batch of match
 * deltas to the newest match per object id and query, then hands the result to persist.
 */
package info.quavilor.events.pubsub;

import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public interface MatchStore {

  /**
   * Merges several delta maps into one. For each query and object id it keeps only the match whose
   * triggering update has the highest object version.
   */
  default Map<ServerStreamingQuery, Collection<ServerObjectMatch>> dropOutdated(List<Map<ServerStreamingQuery, Collection<ServerObjectMatch>>> matches) {
    Map<ServerStreamingQuery, Map<String, ServerObjectMatch>> mostRecentChanges = new HashMap<>();
    for (Map<ServerStreamingQuery, Collection<ServerObjectMatch>> matchesPerQuery : matches) {
      for (Map.Entry<ServerStreamingQuery, Collection<ServerObjectMatch>> resultsetChanges : matchesPerQuery.entrySet()) {
        ServerStreamingQuery query = resultsetChanges.getKey();
        for (ServerObjectMatch match : resultsetChanges.getValue()) {
          Map<String, ServerObjectMatch> updates = mostRecentChanges.get(query);
          // An incoming match is dropped when the kept one has an equal or higher version, so on
          // ties the earlier match wins. With versions 3 then 2, version 3 is kept. With 2 then 3,
          // the kept match is replaced.
          if (updates != null && updates.get(match.getId()) != null && updates.get(match.getId()).getTriggeringUpdate().getObject().getVersion() >= match.getTriggeringUpdate().getObject().getVersion())
            continue;
          if (updates == null) {
            updates = new HashMap<>();
            mostRecentChanges.put(query, updates);
          }
          updates.put(match.getId(), match);
        }
      }
    }
    // Each value is the values view of that query's id map, one match per id.
    Map<ServerStreamingQuery, Collection<ServerObjectMatch>> allChanges = new HashMap<>();
    mostRecentChanges.forEach((query, changes) -> {
      allChanges.put(query, changes.values());
    });
    return allChanges;
  }

  int getObjectPartitions();

  void init(List<Integer> partitions, Collection<ServerStreamingQuery> queries);

  default void init(List<Integer> partitions, ServerStreamingQuery... queries) {
    init(partitions, Arrays.asList(queries));
  }

  default void init(int numPartitions, Collection<ServerStreamingQuery> queries) {
    // A count of 3 becomes partitions [0, 1, 2].
    init(IntStream.range(0, numPartitions).boxed().collect(Collectors.toList()), queries);
  }

  default void init(int numPartitions, ServerStreamingQuery... queries) {
    init(numPartitions, Arrays.asList(queries));
  }

  default void store(List<Map<ServerStreamingQuery, Collection<ServerObjectMatch>>> deltas) {
    // Deduplication runs before persist, so implementations receive at most one match per id and
    // query.
    Map<ServerStreamingQuery, Collection<ServerObjectMatch>> relevant = dropOutdated(deltas);
    persist(relevant);
  }

  default void store(Map<ServerStreamingQuery, Collection<ServerObjectMatch>>... deltas) {
    store(Arrays.asList(deltas));
  }

  default void store(ServerStreamingQuery query, Collection<ServerObjectMatch> deltas) {
    Map<ServerStreamingQuery, Collection<ServerObjectMatch>> map = new HashMap<>();
    map.put(query, deltas);
    store(map);
  }

  void persist(Map<ServerStreamingQuery, Collection<ServerObjectMatch>> deltas);

  void remove(List<Integer> partitions, Collection<ServerStreamingQuery> queries);

  default void remove(Collection<ServerStreamingQuery> queries) {
    // Covers every partition from 0 to getObjectPartitions() minus one.
    remove(IntStream.range(0, getObjectPartitions()).boxed().collect(Collectors.toList()), queries);
  }

  default void remove(List<Integer> partitions, ServerStreamingQuery... queries) {
    remove(partitions, Arrays.asList(queries));
  }

  default void remove(ServerStreamingQuery... queries) {
    remove(Arrays.asList(queries));
  }

  Map<ServerStreamingQuery, List<SimpleDBObject>> get(List<Integer> partitions, Collection<ServerStreamingQuery> queries);

  default Map<ServerStreamingQuery, List<SimpleDBObject>> get(List<Integer> partitions, ServerStreamingQuery... queries) {
    return get(partitions, Arrays.asList(queries));
  }

  default Map<ServerStreamingQuery, List<SimpleDBObject>> get(Collection<ServerStreamingQuery> queries) {
    // Reads from all partitions.
    return get(IntStream.range(0, getObjectPartitions()).boxed().collect(Collectors.toList()), queries);
  }

  default Map<ServerStreamingQuery, List<SimpleDBObject>> get(ServerStreamingQuery... queries) {
    return get(Arrays.asList(queries));
  }

  default void associateResults(List<Integer> partitions, Collection<ServerStreamingQuery> queries) {
    Map<ServerStreamingQuery, List<SimpleDBObject>> itemsPerQuery = get(partitions, queries);
    for (ServerStreamingQuery query : queries) {

    }
  }

  default void associateResults(ServerStreamingQuery... queries) {
    // Uses the full partition range, as the other overloads without partitions do.
    associateResults(IntStream.range(0, getObjectPartitions()).boxed().collect(Collectors.toList()), Arrays.asList(queries));
  }

  void enableGroupCommit(int size) throws InterruptedException;

}
