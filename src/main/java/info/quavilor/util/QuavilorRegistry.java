/*
 * Tracks named implementations for every class found in the pluggable package and gets instances
 * of them from a dependency module. The constructor binds the core services and creates one empty
 * name map per pluggable class. register stores an implementation under a name for each pluggable
 * class it matches and binds it in the module. The lookup methods read those maps and ask the
 * module for the instance. For classes outside the pluggable set, only isAvailable answers, and it
 * does so from the module's bindings.
 */
package info.quavilor.util;

import info.quavilor.pluggable.types.data.SchemaFactory;
import info.quavilor.predefined.QuavilorSchemaFactory;
import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.util.ClassUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QuavilorRegistry {

    /**
     * Every class found under info.quavilor.pluggable, collected once when this class loads.
     */
    public static final Set<Class<?>> QUAVILOR_INTERFACES;

    static {
        QUAVILOR_INTERFACES = new HashSet<>(ClassUtil.getPackageClasses("info.quavilor.pluggable"));
    }

    /**
     * Keyed by pluggable class, and each value maps implementation names to classes. Entries are
     * added only in the constructor, so the outer key set stays fixed and only the inner maps
     * grow.
     */
    private final Map<Class<?>, Map<String, Class<?>>> registeredImplementations;

    private final info.quavilor.rest.util.Module module;

    public QuavilorRegistry() {

        registeredImplementations = new HashMap<>();
        module = new info.quavilor.rest.util.Module();

        getModule().bind( SchemaFactory.class, QuavilorSchemaFactory.class);
        getModule().bind( ConverterService.class, ConverterService.class);
        // The registry binds itself as an instance, so the module can hand it out for
        // QuavilorRegistry.
        getModule().bindInstance( QuavilorRegistry.class, this);

        for (Class<?> cls : QUAVILOR_INTERFACES) {
            registeredImplementations.put(cls, new HashMap<>());
        }

    }
    public ConverterService getConverterService() {

        return getModule().moduleInstance(ConverterService.class);

    }
    public info.quavilor.rest.util.Module getModule() {

        return module;

    }

    /**
     * Returns null for any class outside QUAVILOR_INTERFACES. Callers other than isAvailable assume
     * an interface from that set.
     */
    private <T> Map<String, Class<? extends T>> getRegisteredMap(Class<T> quavilorInterface) {

        // raw map narrows the stored value type to the interface's subclasses
        final Map registry = registeredImplementations.get(quavilorInterface);

        return registry;
    }

    public boolean isAvailable(Class<?> iface) {

        if (QUAVILOR_INTERFACES.contains( iface)) {

            // The set membership check has to come first, because getRegisteredMap returns null
            // for any other class.
            return !getRegisteredMap(iface).isEmpty();

        } else
        {

            return module.isBound(iface);

        }
    }

    public <T> Set<String> getAvailableImplementations(Class<T> quavilorInterface) {

        // The result is a read-only view of the live name set, so registrations made later still
        // show through.
        return Collections.unmodifiableSet(getRegisteredMap(quavilorInterface).keySet());

    }

    public <T> T getImplementation(Class<T> quavilorInterface, String name) {

        final Class<? extends T> cls = getRegisteredMap(quavilorInterface).get(name);

        if (cls == null) {
            throw new IllegalArgumentException(
                    "The " + name + " implementation of " + quavilorInterface + " is not available."
            );
        }

        // An unknown name throws before the module is consulted. Otherwise the instance comes from
        // the module, where register bound the class.
        return getModule().moduleInstance( cls);

    }

    public <T> T getAnyImplementation(Class<T> quavilorInterface) {

        final Collection<Class< ? extends T>> implementations = getRegisteredMap(quavilorInterface).values();

        // Exactly one registered name is required. Zero names throw, and so do two or more, even
        // when they map to the same class.
        if (implementations.size() < 1) {
            throw new IllegalStateException(
                    "No implementation is available for the interface " + quavilorInterface
            );
        }
        if (implementations.size() > 1) {
            throw new IllegalStateException(
                    "Multiple implementations are available for the interface " + quavilorInterface
            );
        }

        return getModule().moduleInstance( implementations.iterator().next());

    }

    public void register(String name, Class<?> quavilorImplementation) {

        // A class can implement several pluggable types, so it is stored under the same name for
        // each of them, and a class that matches none is ignored. A name that is already taken
        // throws, possibly after earlier types in the loop were already updated.
        for (Class<?> iface : QUAVILOR_INTERFACES) {
            if (iface.isAssignableFrom(quavilorImplementation)) {
                register( name, iface, quavilorImplementation);
            }
        }
    }

    public void register(String name, Object quavilorImplementation) {

        for (Class<?> iface : QUAVILOR_INTERFACES) {
            if (iface.isInstance( quavilorImplementation)) {
                register( name, iface, quavilorImplementation);
            }
        }
    }

    protected <I, T> void register(String name, Class<I> iface, Class<T> impl) {

        final Map<String, Class<? extends I>> registry = getRegisteredMap(iface);

        // Names are unique per interface, but the same class may still be stored under other
        // names.
        if (registry.containsKey( name)) {
            throw new IllegalArgumentException(
                    "The interface " + iface.getName() + " is already bound."
            );
        }

        // asSubclass checks at run time that impl really implements iface.
        @SuppressWarnings("unchecked") final Class<? extends I> quavilorImplementation = (Class<? extends I>) impl.asSubclass(iface);
        registry.put( name, quavilorImplementation);
        // The class is bound to itself in the module, the same way the constructor binds
        // ConverterService.
        getModule().bind( impl, impl);

    }

    protected <I, T> void register(String name, Class<I> iface, T impl) {

        final Map<String, Class<? extends I>> registry = getRegisteredMap(iface);

        if (registry.containsKey( name)) {
            throw new IllegalArgumentException(
                    "Ihe interface " + iface.getName() + " is already bound."
            );
        }
        // The object's runtime class is stored, and the object itself is bound as the module
        // instance for that class.
        final Class<T> cls = (Class<T>) impl.getClass();

        final Class<? extends I> quavilorImplementation = (Class<? extends I>) cls.asSubclass(iface);

        registry.put( name, quavilorImplementation);
        getModule().bindInstance(cls, impl);

    }


}
