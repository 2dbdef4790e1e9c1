/*
 * Resolves properties served by TestPropertyProviders. Both providers define
 * melravo.test.provided, and the one with order 1 wins. A system property set for the same name
 * overrides every provider and the default, and it is cleared in finally.
 */
package com.melravo.trace.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PropertyUtilsTest {

    @Test
    public void propertyProvidersAnswerInTheirOrderAfterSystemProperties() {
        // "first" wins even though Second is listed first, because First has order 1.
        assertEquals("first", PropertyUtils.getStringProperty("melravo.test.provided"));
        assertEquals(7, PropertyUtils.getIntegerProperty("melravo.test.provided.number", 1));
        assertEquals(Boolean.TRUE, PropertyUtils.getBooleanProperty("melravo.test.provided.flag"));
        // Names that no provider and no system property supply give null, or the default when one
        // is passed.
        assertNull(PropertyUtils.getBooleanProperty("melravo.test.unknown"));
        assertEquals(3L, PropertyUtils.getLongProperty("melravo.test.unknown", 3L));

        System.setProperty("melravo.test.provided", "system");
        try {
            assertEquals("system", PropertyUtils.getStringProperty("melravo.test.provided", "default"));
        } finally {
            System.clearProperty("melravo.test.provided");
        }
    }
}
