/*
 * Immutable command message with an identifier. Equality depends on both the command kind and the
 * id, so commands of the same kind remain distinct.
 */
package info.quavilor.events.pubsub;

import java.util.Objects;
import java.util.UUID;

public class ProcessorCommand {
  private final String id;
  private final Command command;

  private ProcessorCommand() {
    this.id = null;
    this.command = null;
  }
  public ProcessorCommand(Command command) {
    // A fresh random UUID makes each new instance unequal to every other one.
    this(command,UUID.randomUUID().toString());
  }

  private ProcessorCommand(Command command, String id) {
    // Both values are checked for null, unlike the no-argument constructor.
    this.id = Objects.requireNonNull(id);
    this.command = Objects.requireNonNull(command);
  }

  public Command getCommand() {
    return command;
  }

  public String getID() {
    return id;
  }

  @Override
  public String toString() {
    return "Command: "+command;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ProcessorCommand other = (ProcessorCommand) o;

    return this.command == other.command && this.id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares.
    int result = id.hashCode();
    result = 31 * result + command.hashCode();
    return result;
  }
}
