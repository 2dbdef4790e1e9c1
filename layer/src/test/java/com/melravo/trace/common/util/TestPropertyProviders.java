/*
 * Two providers for discovery, each backed by a map filled from name/value pairs and reporting its
 * own order. Both define melravo.test.provided with different values, which lets PropertyUtilsTest
 * tell which provider wins. Each also supplies one property that the other does not have.
 */
package com.melravo.trace.common.util;

import com.melravo.trace.common.property.provider.PropertyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Property providers listed for discovery in the tests: the second is listed first but has the lower order.
 */
public class TestPropertyProviders {

    public static class Provider implements PropertyProvider {

        private final int order;
        private final Map<String, String> properties = new HashMap<>();

        /**
         * The varargs are read in pairs, name then value. An odd count would make nameValues[i +
         * 1] throw ArrayIndexOutOfBoundsException.
         */
        Provider(int order, String... nameValues) {
            this.order = order;
            for (int i = 0; i < nameValues.length; i += 2) {
                properties.put(nameValues[i], nameValues[i + 1]);
            }
        }

        @Override
        public String getProperty(String propName) {
            return properties.get(propName);
        }

        @Override
        public List<String> getProvidedPropertyNames() {
            // Returns a new list, so callers cannot change the provider's map through it.
            return new ArrayList<>(properties.keySet());
        }

        @Override
        public int order() {
            return order;
        }
    }

    public static class Second extends Provider {
        public Second() {
            // Order 2. Its value "second" for the shared name loses to First, and it is the only
            // provider of the flag.
            super(2, "melravo.test.provided", "second", "melravo.test.provided.flag", "true");
        }
    }

    public static class First extends Provider {
        public First() {
            // Order 1. This is the winning value for the shared name, and the only source of the
            // number 7.
            super(1, "melravo.test.provided", "first", "melravo.test.provided.number", "7");
        }
    }
}
