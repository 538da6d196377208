/*
 * Marks items as uncachable for a fixed window after reportUncachable records the current time;
 * isUncachable answers true within that window and drops an expired entry when it is looked up.
 */
package info.quavilor.server.caching;

import java.util.concurrent.ConcurrentHashMap;

public class TimeWindowedSet<T> {

    private long window;
    private ConcurrentHashMap<T, Long> queries;


    public TimeWindowedSet(long window) {
        // The window is given in seconds and stored in milliseconds.
        this.window = window * 1000;
        this.queries = new ConcurrentHashMap<>();
    }

    public boolean isUncachable(T item) {
        Long timestamp = this.queries.get(item);
        if (timestamp == null)
            return false;
        else if (timestamp + window >= System.currentTimeMillis()) {
            return true;
        }
        // The two-argument remove deletes the entry only if no newer report has replaced this
        // timestamp in the meantime.
        queries.remove(item, timestamp);
        return false;
    }

    public void reportUncachable(T item) {
        this.queries.put(item, System.currentTimeMillis());
    }
}
