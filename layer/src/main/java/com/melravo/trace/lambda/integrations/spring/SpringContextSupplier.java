package com.melravo.trace.lambda.integrations.spring;

import org.springframework.context.ApplicationContext;

/**
 * Interface for providing a spring context supplier
 */
public interface SpringContextSupplier {

	/**
	 * Returns the spring context
	 * @return The spring context
	 */
	ApplicationContext get();

	/**
	 * Returns the spring context currently available
	 * @return The spring context
	 */
	ApplicationContext getNow();
}
