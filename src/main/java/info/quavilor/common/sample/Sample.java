package info.quavilor.common.sample;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the factory of an example value of the annotated type, used for the API documentation.
 * The factory has a method {@code public static T createSampleObject(Module module)}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Sample {
    Class<?> value();
}
