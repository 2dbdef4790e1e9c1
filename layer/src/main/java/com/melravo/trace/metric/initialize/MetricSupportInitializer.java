package com.melravo.trace.metric.initialize;

import com.melravo.trace.common.initialize.EnvironmentInitializer;
import com.melravo.trace.metric.MetricSupport;

/**
 * Environment-initializer of a default metric support facility.
 * 
 * @see EnvironmentInitializer
 * @see MetricSupport#ensureInitialized()
 */
public class MetricSupportInitializer implements EnvironmentInitializer {

	public MetricSupportInitializer() {
		super();
	}

	@Override
	public void initialize() {
		// Delegates to ensureInitialized, which has no effect after the first call, so running
		// this initializer more than once does no harm.
		MetricSupport.ensureInitialized();
	}

}
