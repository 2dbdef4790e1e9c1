/*
 * Hooks invocation support into environment startup by calling InvocationSupport.ensureInitialized
 * whenever this initializer runs.
 */
package com.melravo.trace.invocation.initialize;

import com.melravo.trace.common.initialize.EnvironmentInitializer;
import com.melravo.trace.invocation.InvocationSupport;

public class InvocationSupportInitializer implements EnvironmentInitializer {

	@Override
	public void initialize() {
		InvocationSupport.ensureInitialized();
	}

}
