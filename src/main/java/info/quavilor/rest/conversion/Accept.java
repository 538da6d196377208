package info.quavilor.rest.conversion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Offers a converter's format in content negotiation under the given media type. Converters without
 * it are only used for values nested in other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Accept {

    /**
     * The media type, e.g. "application/json".
     */
    String value();

    /**
     * The preference among the formats of one type; higher comes first.
     */
    double q() default 1.0;
}
