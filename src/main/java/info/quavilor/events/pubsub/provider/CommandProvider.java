/*
 * Pushes processor commands, with one future per command so that each can be awaited on its own.
 */
package info.quavilor.events.pubsub.provider;

import info.quavilor.events.pubsub.ProcessorCommand;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface CommandProvider {

  default CompletableFuture<Void> push(ProcessorCommand command) {
    // Takes the first future, so an implementation that returns an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    return push(Collections.singletonList(command)).get(0);
  }

  List<CompletableFuture<Void>> push(List<ProcessorCommand> command);
}
