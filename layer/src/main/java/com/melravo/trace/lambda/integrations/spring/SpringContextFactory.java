/*
 * Hook for building Spring contexts: when a factory is set, SpringContextManager calls the
 * createContext overload that matches its key, and both overloads throw by default.
 */
package com.melravo.trace.lambda.integrations.spring;

import org.springframework.context.ApplicationContext;

/**
 * Interface that defines a spring context creation factory
 */
public interface SpringContextFactory {
	
	/**
	 * Implementations override only the overload they need, so calling the other one still throws
	 * UnsupportedOperationException.
	 */
	default ApplicationContext createContext(Class<?> configClass) {
		throw new UnsupportedOperationException();
	}
	
	default ApplicationContext createContext(String configFile) {
		throw new UnsupportedOperationException();
	}

}
