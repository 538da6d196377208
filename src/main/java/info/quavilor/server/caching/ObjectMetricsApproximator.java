/*
 * Contract for recording writes per key and estimating each key's write rate.
 */
package info.quavilor.server.caching;

public interface ObjectMetricsApproximator<T> {


    void reportWrite(T entityKey);

    Double getWriteFrequency(T object);

    void track(T object);
}
