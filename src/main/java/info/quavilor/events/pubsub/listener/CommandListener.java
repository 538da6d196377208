/*
 * Combines pulling processor commands with acknowledging them once they have been handled.
 */
package info.quavilor.events.pubsub.listener;

import info.quavilor.events.pubsub.ProcessorCommand;
import info.quavilor.events.pubsub.provider.AckProvider;

public interface CommandListener extends
    EventConsumer<ProcessorCommand>,
    AckProvider<ProcessorCommand> {
}
