/*
 * Lets components receive a Clock; getClock defaults to the system-zone clock.
 */
package info.quavilor.events.pubsub;

import java.time.Clock;

public interface Timeable {

    void setClock(Clock time);
    default Clock getClock(){
        return Clock.systemDefaultZone();
    }
}
