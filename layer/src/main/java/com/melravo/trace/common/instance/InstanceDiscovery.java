package com.melravo.trace.common.instance;

import com.melravo.trace.common.entity.Ordered;
import com.melravo.trace.common.util.ExceptionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Discovers the implementations of a type from the <code>META-INF/services/&lt;type name&gt;</code> lists on the
 * class path, one class name a line (<code>#</code> starts a comment).
 */
public final class InstanceDiscovery {

    private static final String SERVICES_PATH = "META-INF/services/";

    private InstanceDiscovery() {
    }

    /**
     * Creates a new instance of each implementation listed for the given type. {@link Ordered} instances are sorted
     * by ascending order; the others keep the order of the lists.
     *
     * @param type the type whose implementations are wanted
     * @return the new instances
     */
    public static <T> List<T> instancesOf(Class<T> type) {
        List<T> instances = new ArrayList<>();
        for (Class<? extends T> implementationType : typesOf(type)) {
            try {
                // Each call creates new instances; every implementation needs a no-argument
                // constructor that this class can reach.
                instances.add(implementationType.getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                throw new IllegalStateException("Unable to create instance of " + implementationType.getName(), t);
            }
        }
        // The sort is stable, so instances with equal order, including every non-Ordered one at 0,
        // keep the order of the lists.
        instances.sort((i1, i2) -> Integer.compare(orderOf(i1), orderOf(i2)));
        return instances;
    }

    /**
     * Loads the implementation classes listed for the given type.
     *
     * @param type the type whose implementations are wanted
     * @return the implementation classes, each once
     */
    public static <T> List<Class<? extends T>> typesOf(Class<T> type) {
        // The context class loader sees the application's lists; threads without one fall back to
        // this class's loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = InstanceDiscovery.class.getClassLoader();
        }
        List<Class<? extends T>> types = new ArrayList<>();
        for (String className : listedClassNames(classLoader, type)) {
            try {
                // Loaded without initializing, so static initializers run only when an instance is
                // created; a listed class that is not a subtype makes asSubclass throw
                // ClassCastException.
                types.add(Class.forName(className, false, classLoader).asSubclass(type));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unable to load " + className + " listed for " + type.getName(), e);
            }
        }
        return types;
    }

    private static Set<String> listedClassNames(ClassLoader classLoader, Class<?> type) {
        // The linked set drops a class listed twice, within one list or across lists, and keeps
        // the first-seen order.
        Set<String> classNames = new LinkedHashSet<>();
        try {
            Enumeration<URL> lists = classLoader.getResources(SERVICES_PATH + type.getName());
            while (lists.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int commentStart = line.indexOf('#');
                        // Text from # on is dropped and the rest trimmed: "a.B # note" gives
                        // "a.B"; blank and comment-only lines give nothing.
                        String className = (commentStart >= 0 ? line.substring(0, commentStart) : line).trim();
                        if (!className.isEmpty()) {
                            classNames.add(className);
                        }
                    }
                }
            }
        } catch (IOException e) {
            ExceptionUtils.sneakyThrow(e);
        }
        return classNames;
    }

    /**
     * Non-Ordered instances sort as order 0, alongside Ordered ones that keep the default.
     */
    private static int orderOf(Object instance) {
        return instance instanceof Ordered ? ((Ordered) instance).order() : 0;
    }
}
