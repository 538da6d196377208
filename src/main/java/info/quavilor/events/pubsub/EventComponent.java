/*
 * Lifecycle contract: enable by optional names, disable with a timeout.
 */
package info.quavilor.events.pubsub;

import java.util.concurrent.TimeUnit;

public interface EventComponent {

    default void enable() {
        // A null names array stands for enabling without names.
        enable((String[]) null);
    }

    void enable(String...names);

    default void disable() throws Exception{
        // Zero timeout.
        disable(0, TimeUnit.MILLISECONDS);
    }

    void disable(long timeout, TimeUnit unit) throws Exception;

}
