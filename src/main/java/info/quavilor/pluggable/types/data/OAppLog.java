/*
 * Typed access to the date field of an application log entry, through the generic field accessors
 * of OObject.
 */
package info.quavilor.pluggable.types.data;

import java.time.LocalDateTime;

/**
 * An entry of the application log
 */
public interface OAppLog extends OObject {

    default LocalDateTime getDate() {
        return (LocalDateTime) getValue("date");
    }

    default void setDate(LocalDateTime date) {
        setValue("date", date);
    }
}
