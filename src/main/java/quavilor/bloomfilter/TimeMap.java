package quavilor.bloomfilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Element to point in time (epoch milliseconds).
 */
public class TimeMap<T> extends ConcurrentHashMap<T, Long> {

    public TimeMap() {
    }

    public TimeMap(Map<? extends T, Long> map) {
        super(map);
    }
}
