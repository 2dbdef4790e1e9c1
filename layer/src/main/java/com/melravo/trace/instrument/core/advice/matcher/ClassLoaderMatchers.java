/*
 * Builds class loader matchers that check class visibility through Byte Buddy's class file
 * locator. Each matcher caches its answer per loader, so the lookup runs once per class loader.
 */
package com.melravo.trace.instrument.core.advice.matcher;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.matcher.ElementMatcher;

public final class ClassLoaderMatchers {

    private ClassLoaderMatchers() {
    }

    /**
     * Matches the class loaders (null for the bootstrap one) that see every class named; the answer is kept per
     * class loader.
     */
    public static ElementMatcher<ClassLoader> hasClassesNamed(final String... classNames) {
        // Weak keys let cached class loaders be garbage collected, and the synchronized wrapper
        // lets concurrent matches share one map.
        final Map<ClassLoader, Boolean> answers = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());
        return new ElementMatcher<ClassLoader>() {
            @Override
            public boolean matches(ClassLoader classLoader) {
                // Get and put are separate steps, so two threads may both compute an answer for
                // one loader; both compute the same answer.
                Boolean answer = answers.get(classLoader);
                if (answer == null) {
                    answer = seesAll(classLoader, classNames);
                    answers.put(classLoader, answer);
                }
                return answer;
            }
        };
    }

    private static boolean seesAll(ClassLoader classLoader, String[] classNames) {
        ClassFileLocator classFileLocator = ClassFileLocator.ForClassLoader.of(classLoader);
        try {
            for (String className : classNames) {
                // Stops at the first missing class; an empty name list matches every loader.
                if (!classFileLocator.locate(className).isResolved()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
