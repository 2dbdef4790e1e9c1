package com.melravo.trace.common.util;

import com.melravo.trace.common.factory.Factory;
import com.melravo.trace.common.instance.InstanceProvider;
import com.melravo.trace.common.instance.InstanceScope;

/**
 * Creates instances of the classes named by properties.
 */
public final class InstanceUtils {

    private InstanceUtils() {
    }

    /**
     * Same lookup with a null default, so the result is null when neither property is set.
     */
    public static <T> T getInstanceFromProperties(String factoryPropName, String instancePropName, InstanceScope scope) {
        return getInstanceFromProperties(factoryPropName, instancePropName, scope, null);
    }

    /**
     * Gets an instance from the {@link Factory} class named by the factory property if it is set, else the instance
     * of the class named by the instance property if that is set, else the given default instance.
     *
     * @param factoryPropName  the name of the property naming a {@link Factory} class, may be null
     * @param instancePropName the name of the property naming the class of the instance
     * @param scope            the scope of the factory or the instance
     * @param defaultInstance  the instance to return when neither property is set
     * @return the instance
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstanceFromProperties(String factoryPropName, String instancePropName,
                                                  InstanceScope scope, T defaultInstance) {
        // A set factory property wins even when the instance property is also set. An empty value
        // counts as unset, just like a missing one.
        String factoryClassName = factoryPropName != null ? PropertyUtils.getStringProperty(factoryPropName) : null;
        if (StringUtils.hasValue(factoryClassName)) {
            // The factory is obtained in the given scope, but create() runs again on every call to
            // this method.
            Factory<T> factory = (Factory<T>) getInstance(factoryClassName, scope);
            return factory.create();
        }
        String instanceClassName = PropertyUtils.getStringProperty(instancePropName);
        if (StringUtils.hasValue(instanceClassName)) {
            // The cast is unchecked, so a class of the wrong type fails only where the caller uses
            // the result.
            return (T) getInstance(instanceClassName, scope);
        }
        return defaultInstance;
    }

    private static Object getInstance(String className, InstanceScope scope) {
        try {
            // Whitespace around the class name is trimmed for the lookup, but the error message
            // shows the name as it was given.
            return InstanceProvider.getInstance(ClassUtils.getClassWithException(className.trim()), scope);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to find class " + className, e);
        }
    }
}
