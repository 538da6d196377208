package info.quavilor.rest.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small dependency injection container. Every class is created once per module (singleton),
 * through its {@link Inject} constructor or else its public no-arg constructor; the parameters
 * are resolved recursively. Interfaces and other keys resolve through the bindings. The module
 * resolves {@code Module} to itself. All methods are thread-safe.
 */
public class Module {

    /** Explicit class bindings: key to implementation. */
    private final Map<Class<?>, Class<?>> bindings = new HashMap<>();

    /** Instances bound with bindInstance. */
    private final Map<Class<?>, Object> boundInstances = new HashMap<>();

    /** Singletons created by the module, keyed by their implementation class. */
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    /** Every bound or created instance, in creation order. */
    private final List<Object> instances = new ArrayList<>();

    /** Classes under construction on the creating thread, to detect dependency cycles. */
    private final Set<Class<?>> creating = new HashSet<>();

    /**
     * Binds a key to an implementation class; the last binding wins. Nothing is created here.
     */
    public synchronized <T> void bind(Class<T> key, Class<? extends T> implementation) {
        boundInstances.remove(key);
        bindings.put(key, implementation);
    }

    /**
     * Binds a key to an existing instance, which then counts as created.
     */
    public synchronized <T> void bindInstance(Class<T> key, T instance) {
        bindings.remove(key);
        boundInstances.put(key, instance);
        instances.add(instance);
    }

    /**
     * True only for keys bound explicitly with bind or bindInstance.
     */
    public synchronized boolean isBound(Class<?> key) {
        return bindings.containsKey(key) || boundInstances.containsKey(key);
    }

    /**
     * Returns the single instance for the key, creating it and its dependencies on first use.
     */
    public synchronized <T> T moduleInstance(Class<T> key) {
        if (key == Module.class) {
            return key.cast(this);
        }
        Object bound = boundInstances.get(key);
        if (bound != null) {
            return key.cast(bound);
        }
        Class<?> implementation = bindings.get(key);
        if (implementation != null && implementation != key) {
            return key.cast(moduleInstance(implementation));
        }
        Object instance = singletons.get(key);
        if (instance == null) {
            instance = create(key);
            singletons.put(key, instance);
            instances.add(instance);
        }
        return key.cast(instance);
    }

    /**
     * Creates a new, uncached instance of the class with its dependencies injected from the
     * module.
     */
    public synchronized <T> T inject(Class<T> cls) {
        return create(cls);
    }

    /**
     * The instances bound or created so far that are of the given type, in creation order.
     */
    public synchronized <T> Set<? extends T> getCurrentInstances(Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        for (Object instance : instances) {
            if (type.isInstance(instance)) {
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    private <T> T create(Class<T> cls) {
        Constructor<?> constructor = findConstructor(cls);
        if (constructor == null) {
            throw new IllegalStateException("Cannot create " + cls.getName()
                    + ": it is not bound and has neither an @Inject nor a public no-arg constructor.");
        }
        if (!creating.add(cls)) {
            throw new IllegalStateException("Dependency cycle while creating " + cls.getName());
        }
        try {
            Parameter[] parameters = constructor.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Class<?> type = parameters[i].getType();
                if (parameters[i].isAnnotationPresent(Nullable.class) && !isResolvable(type)) {
                    args[i] = null;
                } else {
                    args[i] = moduleInstance(type);
                }
            }
            constructor.setAccessible(true);
            return cls.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Cannot create " + cls.getName(), cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        } finally {
            creating.remove(cls);
        }
    }

    private boolean isResolvable(Class<?> type) {
        return isBound(type) || findConstructor(type) != null;
    }

    private static Constructor<?> findConstructor(Class<?> cls) {
        if (cls.isInterface() || cls.isPrimitive() || cls.isArray()
                || Modifier.isAbstract(cls.getModifiers())) {
            return null;
        }
        for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                return constructor;
            }
        }
        try {
            return cls.getConstructor();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
