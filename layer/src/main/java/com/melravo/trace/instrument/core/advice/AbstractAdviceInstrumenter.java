package com.melravo.trace.instrument.core.advice;

import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassInjector;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

/**
 * Inlines advice classes, given by name, into the methods of the types it matches, in the class loaders it matches.
 * The instrumenters are listed for discovery; {@link com.melravo.trace.instrument.agent.InstrumentSupport}
 * installs the enabled ones.
 */
public abstract class AbstractAdviceInstrumenter {

    /**
     * The loader that holds the agent classes. Both advice and helper class bytes are read from
     * it.
     */
    private static final ClassLoader AGENT_CLASS_LOADER = AbstractAdviceInstrumenter.class.getClassLoader();

    public abstract boolean isEnabled();

    protected abstract ElementMatcher<? super TypeDescription> typeMatcher();

    protected abstract ElementMatcher<ClassLoader> classLoaderMatcher();

    /**
     * @return the binary names of the classes the advice refers to, injected into the class loader of a matched
     * type that does not see them
     */
    protected abstract Collection<String> helperClassNames();

    /**
     * @return the method matchers, each with the name of the advice class inlined into the matched methods
     */
    protected abstract Map<? extends ElementMatcher<? super MethodDescription>, String> transformers();

    /**
     * Adds the transformation of this instrumenter to the agent builder.
     *
     * @param helperEnabled whether the helper classes are injected
     */
    public AgentBuilder instrument(AgentBuilder agentBuilder, boolean helperEnabled) {
        // A type is transformed only when both the type matcher and the class loader matcher
        // accept it.
        AgentBuilder.Identified identified = agentBuilder.type(typeMatcher(), classLoaderMatcher());
        // Added before the advice transformer, so helpers are injected before the transformed type
        // that refers to them is defined.
        if (helperEnabled) {
            identified = identified.transform(new HelperInjector(helperClassNames()));
        }
        // The advice classes are read from the agent's class loader
        AgentBuilder.Transformer.ForAdvice advice = new AgentBuilder.Transformer.ForAdvice().include(AGENT_CLASS_LOADER);
        // An empty map adds no advice, but matched types still trigger helper injection when it is
        // enabled.
        for (Map.Entry<? extends ElementMatcher<? super MethodDescription>, String> e : transformers().entrySet()) {
            advice = advice.advice(e.getKey(), e.getValue());
        }
        return identified.transform(advice);
    }

    /**
     * Returns the builder unchanged. Its only effect is injecting missing helpers, at most once
     * per class loader.
     */
    private static final class HelperInjector implements AgentBuilder.Transformer {

        private final Collection<String> helperClassNames;
        /**
         * Weak keys, so a recorded class loader can still be unloaded.
         */
        private final Set<ClassLoader> classLoaders = Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>());

        private HelperInjector(Collection<String> helperClassNames) {
            this.helperClassNames = helperClassNames;
        }

        @Override
        public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                                ClassLoader classLoader, JavaModule module,
                                                ProtectionDomain protectionDomain) {
            // The lock makes check-and-inject atomic when several types from one new loader are
            // transformed at the same time.
            synchronized (classLoaders) {
                // The bootstrap loader (null) never gets helpers. The loader is recorded before
                // injection, so a failed attempt is not retried.
                if (classLoader != null && classLoaders.add(classLoader)) {
                    Map<String, byte[]> helpers = new LinkedHashMap<>();
                    ClassFileLocator classFileLocator = ClassFileLocator.ForClassLoader.of(AGENT_CLASS_LOADER);
                    try {
                        for (String helperClassName : helperClassNames) {
                            // A helper the loader already sees is skipped. Example:
                            // a.b.Outer$Inner is looked up as a/b/Outer$Inner.class.
                            if (classLoader.getResource(helperClassName.replace('.', '/') + ".class") == null) {
                                helpers.put(helperClassName, classFileLocator.locate(helperClassName).resolve());
                            }
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("Unable to read the helper classes", e);
                    }
                    if (!helpers.isEmpty()) {
                        new ClassInjector.UsingReflection(classLoader).injectRaw(helpers);
                    }
                }
            }
            return builder;
        }
    }
}
