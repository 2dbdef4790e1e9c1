/*
 * Prepares the invocation support during environment setup: it first ensures the support is
 * initialized, then installs a standard reporter that later invocation reports go through.
 */
package com.melravo.trace.lambda.core.invocation.initialize;

import com.melravo.trace.common.initialize.EnvironmentInitializer;
import com.melravo.trace.lambda.core.invocation.InvocationSupport;
import com.melravo.trace.lambda.core.invocation.report.StandardInvocationReporter;

public class InvocationSupportInitializer implements EnvironmentInitializer {
    @Override
    public void initialize() {
        InvocationSupport.ensureInitialized();
        InvocationSupport.setInvocationReporter(new StandardInvocationReporter());
    }
}
