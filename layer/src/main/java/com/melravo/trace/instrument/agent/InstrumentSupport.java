/*
 * Activation runs once for the life of this class. It first loads the Lambda support class, then
 * reads three boolean properties that default to true. It then builds one agent builder that
 * retransforms already loaded classes, lets each enabled discovered instrumenter add its
 * transformation, and installs the result.
 */
package com.melravo.trace.instrument.agent;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.instrument.core.advice.AbstractAdviceInstrumenter;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.dynamic.scaffold.TypeValidation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Switches the instrumentation on: installs, once, the enabled advice instrumenters found through
 * {@link InstanceDiscovery}. The java agent calls {@link #activate(Instrumentation, String)} by name.
 */
public final class InstrumentSupport {

    /** Loading it sets the instrument properties for Lambda */
    private static final String LAMBDA_SUPPORT_CLASS_NAME = "com.melravo.trace.lambda.core.LambdaSupport";

    /**
     * Read and written only inside the synchronized activate, so callers racing to activate see a
     * single installation.
     */
    private static boolean activated = false;

    private InstrumentSupport() {
    }

    public static synchronized void activate(Instrumentation instrumentation, String arguments) {
        if (activated) {
            return;
        }
        // Set before any work, so a failure later in this method is not retried by a second call.
        activated = true;
        // Loaded for its side effect only, before the properties below are read, so the values it
        // sets are seen by those reads.
        ClassUtils.getClass(LAMBDA_SUPPORT_CLASS_NAME);

        boolean bootstrapEnabled = PropertyUtils.getBooleanProperty("melravo.trace.instrument.bootstrap.enable", true);
        boolean helperEnabled = PropertyUtils.getBooleanProperty("melravo.trace.instrument.helper.enable", true);
        // In the ignore rule, bootstrap-loaded types are skipped only when bootstrap
        // instrumentation is disabled; types under com.melravo.trace. are always skipped.
        boolean typeValidationEnabled = PropertyUtils.getBooleanProperty("melravo.trace.instrument.type.validation.enable", true);

        // Advice only inlines code, so classes that are already loaded are retransformed too
        AgentBuilder agentBuilder =
                new AgentBuilder.Default(new ByteBuddy().with(TypeValidation.of(typeValidationEnabled)))
                        .disableClassFormatChanges()
                        .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                        .ignore(ElementMatchers.any(),
                                bootstrapEnabled ? ElementMatchers.none() : ElementMatchers.isBootstrapClassLoader())
                        .or(ElementMatchers.nameStartsWith("com.melravo.trace."));
        // Builders are immutable, so each instrumenter's result must be reassigned;
        // transformations are added in discovery order.
        for (AbstractAdviceInstrumenter instrumenter : InstanceDiscovery.instancesOf(AbstractAdviceInstrumenter.class)) {
            if (instrumenter.isEnabled()) {
                agentBuilder = instrumenter.instrument(agentBuilder, helperEnabled);
            }
        }
        agentBuilder.installOn(instrumentation);
    }
}
