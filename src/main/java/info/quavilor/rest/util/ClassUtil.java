/*
 * getPackageClasses scans every classpath root for a package's directory or jar entries, then
 * loads the class names it collected. getGenericArguments walks the generic supertype hierarchy
 * through resolve, carrying type-variable bindings downward, and maps the result to classes with
 * toClass. The calls share no state.
 */
package info.quavilor.rest.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Returns the top-level classes of exactly this package (no subpackages) from every classpath
     * root that holds it, whether a directory or a jar. The classes are loaded but not initialised.
     */
    public static Collection<Class<?>> getPackageClasses(String packageName) {
        // Falls back to this class's loader when the thread has no context loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtil.class.getClassLoader();
        }
        String path = packageName.replace('.', '/');
        // The LinkedHashSet drops a class found in more than one root and keeps discovery order.
        Set<String> names = new LinkedHashSet<>();
        try {
            // One URL per classpath root that contains the package directory, so a package spread
            // over several directories or jars is collected from all of them.
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The URL path is percent-encoded, e.g. a space as %20, so it is decoded
                    // before use as a file name; listFiles and isFile keep to direct children and
                    // skip subpackage directories.
                    File[] files = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name())).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                addClassName(names, packageName, file.getName());
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // With caching off, the connection gives this call its own JarFile, which the
                    // try block can then close.
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            int slash = entry.lastIndexOf('/');
                            // Keeps only entries directly in the package: for the path "a/b",
                            // "a/b/C.class" has its last '/' at index 3, while "a/b/c/D.class" has
                            // it later.
                            if (slash == path.length() && entry.startsWith(path)) {
                                addClassName(names, packageName, entry.substring(slash + 1));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan package " + packageName, e);
        }

        Collection<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A single class that fails to load aborts the whole scan.
                throw new IllegalStateException("Cannot load " + name, e);
            }
        }
        return classes;
    }

    private static void addClassName(Set<String> names, String packageName, String fileName) {
        // Skips nested and anonymous classes, whose file names contain '$', and the package-info
        // file.
        if (fileName.endsWith(".class") && fileName.indexOf('$') < 0 && !fileName.equals("package-info.class")) {
            names.add(packageName + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }

    /**
     * Returns the type arguments with which {@code concrete} extends or implements
     * {@code genericSuper}, e.g. {@code [String, Integer]} for a class implementing
     * {@code Map<String, Integer>}. An argument that stays a type variable yields its first bound.
     */
    public static Class<?>[] getGenericArguments(Class<?> genericSuper, Class<?> concrete) {
        Type[] resolved = resolve(genericSuper, concrete, new HashMap<>());
        if (resolved == null) {
            throw new IllegalArgumentException(concrete.getName() + " is no subtype of " + genericSuper.getName());
        }
        Class<?>[] result = new Class<?>[resolved.length];
        for (int i = 0; i < resolved.length; i++) {
            result[i] = toClass(resolved[i]);
        }
        return result;
    }

    /**
     * With class A extends B<String> and B<T> implements Map<T, Integer>, target Map: the
     * superclass B<String> binds T to String. B's interface Map<T, Integer> then binds K to
     * String, looked up from the bindings passed down, and V to Integer. Raw Map equals the
     * target, giving [String, Integer].
     */
    private static Type[] resolve(Class<?> target, Type type, Map<TypeVariable<?>, Type> variables) {
        Class<?> raw;
        // A copy, so bindings made on one branch never leak into a sibling branch.
        Map<TypeVariable<?>, Type> scope = new HashMap<>(variables);
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            raw = (Class<?>) parameterized.getRawType();
            TypeVariable<?>[] parameters = raw.getTypeParameters();
            Type[] arguments = parameterized.getActualTypeArguments();
            for (int i = 0; i < parameters.length; i++) {
                Type argument = arguments[i];
                if (argument instanceof TypeVariable && variables.containsKey(argument)) {
                    argument = variables.get(argument);
                }
                scope.put(parameters[i], argument);
            }
        } else if (type instanceof Class) {
            raw = (Class<?>) type;
        } else {
            return null;
        }

        if (raw == target) {
            TypeVariable<?>[] parameters = raw.getTypeParameters();
            Type[] result = new Type[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                // A parameter left unbound, e.g. when a raw type is reached, is returned as the
                // type variable itself, for toClass to map to its bound.
                result[i] = scope.getOrDefault(parameters[i], parameters[i]);
            }
            return result;
        }
        if (!target.isAssignableFrom(raw)) {
            return null;
        }
        // The superclass is tried before the interfaces, and the first path that reaches the
        // target wins; interfaces and Object have no generic superclass.
        Type superclass = raw.getGenericSuperclass();
        if (superclass != null) {
            Type[] result = resolve(target, superclass, scope);
            if (result != null) {
                return result;
            }
        }
        for (Type iface : raw.getGenericInterfaces()) {
            Type[] result = resolve(target, iface, scope);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof TypeVariable) {
            // Uses the first bound, recursing because it may itself be a variable or
            // parameterized: <T extends Number> gives Number, an unbounded T gives Object.
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        // Any other type, such as a wildcard or a generic array, falls back to Object.
        return Object.class;
    }
}
