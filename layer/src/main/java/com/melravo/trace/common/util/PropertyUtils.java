package com.melravo.trace.common.util;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.property.MutablePropertyAccessor;
import com.melravo.trace.common.property.provider.PropertyProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the properties of the agent. A property is looked up in the properties set through {@link #PROPERTY_ACCESSOR}
 * first, then in the system properties, then in the {@link PropertyProvider}s listed for discovery, in their order.
 */
public final class PropertyUtils {

    private static final String API_KEY_PROP_NAME = "melravo.api.key";

    /**
     * Resolved once, when the class loads. Providers that appear later are not consulted.
     */
    private static final List<PropertyProvider> PROPERTY_PROVIDERS = InstanceDiscovery.instancesOf(PropertyProvider.class);

    /**
     * Gives every property of the agent, and holds those set at run time.
     */
    public static final MutablePropertyAccessor PROPERTY_ACCESSOR = new MutablePropertyAccessor() {

        // ConcurrentHashMap rejects null keys and values, so putProperty with a null value throws
        // NullPointerException.
        private final Map<String, String> setProperties = new ConcurrentHashMap<>();

        @Override
        public String getProperty(String propName) {
            // Lookup order is run-time values, then system properties, then providers in list
            // order. The first non-null value wins.
            String propValue = setProperties.get(propName);
            if (propValue == null) {
                propValue = System.getProperty(propName);
            }
            for (int i = 0; propValue == null && i < PROPERTY_PROVIDERS.size(); i++) {
                propValue = PROPERTY_PROVIDERS.get(i).getProperty(propName);
            }
            return propValue;
        }

        @Override
        public Map<String, String> getProperties() {
            Map<String, String> properties = new HashMap<>();
            // Walked backwards so that earlier providers overwrite later ones. System properties
            // and run-time values are put last for the same reason, which matches the precedence
            // in getProperty.
            for (int i = PROPERTY_PROVIDERS.size() - 1; i >= 0; i--) {
                PropertyProvider propertyProvider = PROPERTY_PROVIDERS.get(i);
                for (String propName : propertyProvider.getProvidedPropertyNames()) {
                    String propValue = propertyProvider.getProperty(propName);
                    if (propValue != null) {
                        properties.put(propName, propValue);
                    }
                }
            }
            for (String propName : System.getProperties().stringPropertyNames()) {
                properties.put(propName, System.getProperty(propName));
            }
            properties.putAll(setProperties);
            return properties;
        }

        @Override
        public void putProperty(String propName, String propValue) {
            setProperties.put(propName, propValue);
        }

        @Override
        public void putPropertyIfAbsent(String propName, String propValue) {
            if (!hasProperty(propName)) {
                setProperties.put(propName, propValue);
            }
        }
    };

    private PropertyUtils() {
    }

    public static String getStringProperty(String propName) {
        return PROPERTY_ACCESSOR.getProperty(propName);
    }

    public static String getStringProperty(String propName, String defaultValue) {
        String propValue = getStringProperty(propName);
        return propValue != null ? propValue : defaultValue;
    }

    /**
     * @return the boolean value of the property, or null if it is not set
     */
    public static Boolean getBooleanProperty(String propName) {
        String propValue = getStringProperty(propName);
        // After trimming, any text other than "true" in any letter case gives false. For example,
        // "yes" reads as false.
        return propValue != null ? Boolean.valueOf(propValue.trim()) : null;
    }

    public static boolean getBooleanProperty(String propName, boolean defaultValue) {
        Boolean propValue = getBooleanProperty(propName);
        return propValue != null ? propValue : defaultValue;
    }

    public static int getIntegerProperty(String propName, int defaultValue) {
        String propValue = getStringProperty(propName);
        // A value that is not a valid number throws NumberFormatException instead of falling back
        // to the default. The same holds for getLongProperty.
        return propValue != null ? Integer.parseInt(propValue.trim()) : defaultValue;
    }

    public static long getLongProperty(String propName, long defaultValue) {
        String propValue = getStringProperty(propName);
        return propValue != null ? Long.parseLong(propValue.trim()) : defaultValue;
    }

    /**
     * @return every property of the agent
     */
    public static Map<String, String> getProperties() {
        return PROPERTY_ACCESSOR.getProperties();
    }

    /**
     * @return the API key of the account that the monitoring data is reported for, or null if it is not set
     */
    public static String getApiKey() {
        return getStringProperty(API_KEY_PROP_NAME);
    }
}
