package com.melravo.trace.lambda.integrations.spring;

import com.melravo.trace.common.logger.LoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.SpringProperties;

/**
 * Static class to manage spring contexts
 */
public final class SpringContextManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpringContextManager.class);
	static {
		// Set once when the class loads, before any context is created here, so Spring skips
		// looking up BeanInfo classes during bean introspection.
		SpringProperties.setFlag("spring.beaninfo.ignore");
	}
	/**
	 * Both fields are volatile so values set from one thread are seen by readers on other threads
	 * without locking.
	 */
	private static volatile ApplicationContext globalContext;
	private static volatile SpringContextFactory contextFactory;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null config class or file, or a null
	 * context, fails with NullPointerException.
	 */
	private static final Map<Class, ApplicationContext> applicationContextMapByConfigClass = new ConcurrentHashMap<>();
	private static final Map<String, ApplicationContext> applicationContextMapByConfigFile = new ConcurrentHashMap<>();

	private SpringContextManager() {
	}

	/**
	 * Returns global spring context if defined. This context will be used if no
	 * config class or xml was associated with a context
	 * @return the global spring context or null of absent
	 */
	public static ApplicationContext getGlobalContext() {
		return globalContext;
	}

	/**
	 * Sets the global context
	 * @param globalContext The spring context to be set
	 */
	public static void setGlobalContext(ApplicationContext globalContext) {
		SpringContextManager.globalContext = globalContext;
	}

	/**
	 * Clears the global context
	 */
	public static void clearGlobalContext() {
		SpringContextManager.globalContext = null;
	}

	/**
	 * Returns the context factory
	 * @return the context factory or null of absent
	 */
	public static SpringContextFactory getContextFactory() {
		return contextFactory;
	}

	/**
	 * Sets the context factory
	 * @param contextFactory Sets the context factory to be used for any additional
	 *                       lookup
	 */
	public static void setContextFactory(SpringContextFactory contextFactory) {
		SpringContextManager.contextFactory = contextFactory;
	}

	/**
	 * Clears the current context factory
	 */
	public static void clearContextFactory() {
		SpringContextManager.contextFactory = null;
	}

	/**
	 * Retrieves the spring context for a specific config class
	 * @param configClass The config class
	 * @return The spring context or global context else
	 */
	public static ApplicationContext getContext(Class<?> configClass) {
		// A stored entry wins; the global context is returned only when nothing is stored for this
		// class, and the result may be null.
		ApplicationContext applicationContext = applicationContextMapByConfigClass.get(configClass);
		if (applicationContext == null) {
			applicationContext = globalContext;
		}
		return applicationContext;
	}

	/**
	 * Sets the spring context for a specific config class
	 * @param configClass        The config class
	 * @param applicationContext The spring context
	 * @param ifAbsent           Indicates the context will be set if absent
	 * @return The replaced spring context
	 */
	public static ApplicationContext setContext(Class<?> configClass, ApplicationContext applicationContext,
			boolean ifAbsent) {
		if (ifAbsent) {
			// putIfAbsent keeps an existing entry and returns it; null means the new context was
			// stored.
			return applicationContextMapByConfigClass.putIfAbsent(configClass, applicationContext);
		} else {
			return applicationContextMapByConfigClass.put(configClass, applicationContext);
		}
	}

	/**
	 * Creates or retrieves the context for a specific config class
	 * @param configClass The config class
	 * @return The context, the global one prevails if present else the config class
	 *         will be used to create such context
	 * @throws Exception When an error occurred while creating the context from
	 *                   config class
	 */
	public static ApplicationContext getOrCreateContext(Class<?> configClass) throws Exception {
		// The lookup outside the lock is the fast path. The second lookup inside the lock catches
		// a context stored by a thread that held the lock first. The lock covers the whole map, so
		// creations for different classes also run one at a time.
		ApplicationContext applicationContext = applicationContextMapByConfigClass.get(configClass);
		if (applicationContext == null) {
			synchronized (applicationContextMapByConfigClass) {
				applicationContext = applicationContextMapByConfigClass.get(configClass);
				if (applicationContext == null) {
					try {
						long start = System.currentTimeMillis();
						// Read once into a local so a concurrent clear cannot change it between
						// the check and the return. The global context is never stored in the map,
						// so once it is cleared a later call creates a class-specific one.
						ApplicationContext glbContext = globalContext;
						if (glbContext != null) {
							LOGGER.info(String.format("Global Spring context will be used for config class %s",
									configClass.getName()));
							return glbContext;
						}
						SpringContextFactory ctxFactory = contextFactory;
						if (ctxFactory == null) {
							applicationContext = new AnnotationConfigApplicationContext(configClass);
						} else {
							// With a factory that does not override this variant, this throws
							// UnsupportedOperationException, which is logged and rethrown below.
							applicationContext = ctxFactory.createContext(configClass);
						}
						// Stored only after creation succeeds, so a failure leaves no entry and
						// the next call tries again.
						applicationContextMapByConfigClass.put(configClass, applicationContext);
						LOGGER.info(String.format("Spring context for config class %s has been created in %d milliseconds",
								configClass.getName(), (System.currentTimeMillis() - start)));
						return applicationContext;
					} catch (Exception e) {
						LOGGER.error("Unable to create context from config class " + configClass.getName(), e);
						throw e;
					}
				}
			}
		}
		return applicationContext;
	}

	/**
	 * Gets the context for a config file
	 * @param configFile The config file
	 * @return The spring context for the config file or the global context if exists
	 */
	public static ApplicationContext getContext(String configFile) {
		ApplicationContext applicationContext = applicationContextMapByConfigFile.get(configFile);
		if (applicationContext == null) {
			applicationContext = globalContext;
		}
		return applicationContext;
	}

	/**
	 * Sets the spring context for a specific config file
	 * @param configFile         The config file
	 * @param applicationContext The spring context
	 * @param ifAbsent           Indicates the context will be set if absent
	 * @return The replaced spring context
	 */
	public static ApplicationContext setContext(String configFile, ApplicationContext applicationContext,
			boolean ifAbsent) {
		if (ifAbsent) {
			return applicationContextMapByConfigFile.putIfAbsent(configFile, applicationContext);
		} else {
			return applicationContextMapByConfigFile.put(configFile, applicationContext);
		}
	}

	/**
	 * Creates or retrieves the context for a specific config file
	 * @param configFile The config file xml
	 * @return The context, the global one prevails if present else the config file
	 *         will be used to create such context
	 * @throws Exception When an error occurred while creating the context from
	 *                   config file
	 */
	public static ApplicationContext getOrCreateContext(String configFile) throws Exception {
		// Same locking and global fallback as the class variant; without a factory, the file is
		// loaded as a classpath XML resource.
		ApplicationContext applicationContext = applicationContextMapByConfigFile.get(configFile);
		if (applicationContext == null) {
			synchronized (applicationContextMapByConfigFile) {
				applicationContext = applicationContextMapByConfigFile.get(configFile);
				if (applicationContext == null) {
					try {
						long start = System.currentTimeMillis();
						ApplicationContext glbContext = globalContext;
						if (glbContext != null) {
							LOGGER.info(String.format("Global Spring context will be used for config file %s",
									configFile));
							return glbContext;
						}
						SpringContextFactory ctxFactory = contextFactory;
						if (ctxFactory == null) {
							applicationContext = new ClassPathXmlApplicationContext(configFile);
						} else {
							applicationContext = ctxFactory.createContext(configFile);
						}
						applicationContextMapByConfigFile.put(configFile, applicationContext);
						LOGGER.info(String.format("Spring context for config file %s has been created in %d milliseconds",
								configFile, (System.currentTimeMillis() - start)));
						return applicationContext;
					} catch (Exception e) {
						LOGGER.error("Unable to create context from config file " + configFile, e);
						throw e;
					}
				}
			}
		}
		return applicationContext;
	}

	/**
	 * Flushes all existing contexts
	 */
	public static void clearContexts() {
		// Entries are only dropped, not closed, so the contexts stay open.
		applicationContextMapByConfigClass.clear();
		applicationContextMapByConfigFile.clear();
	}

	/**
	 * Closes and removes all existing spring contexts
	 */
	public static void destroyContexts() {
		// Raw casts let both maps share one helper; it only reads values and removes entries.
		destroyContexts((Iterator) applicationContextMapByConfigClass.entrySet().iterator());
		destroyContexts((Iterator) applicationContextMapByConfigFile.entrySet().iterator());
	}

	private static void destroyContexts(Iterator<Map.Entry<?, ApplicationContext>> iter) {
		while (iter.hasNext()) {
			Map.Entry<?, ApplicationContext> entry = iter.next();
			ApplicationContext applicationContext = entry.getValue();
			// Only ConfigurableApplicationContext can be closed; other contexts are just removed.
			// If close throws, the loop stops and that entry and the later ones stay in the map.
			if (applicationContext instanceof ConfigurableApplicationContext) {
				((ConfigurableApplicationContext) applicationContext).close();
			}
			iter.remove();
		}
	}

	/**
	 * Clears all existing contexts, global, contexts and context factory
	 */
	public static void clearAll() {
		// In both clearAll and destroyAll the global context is only unset, never closed.
		clearGlobalContext();
		clearContextFactory();
		clearContexts();
	}

	/**
	 * Clears the global context and context factory and destroys all existing contexts
	 */
	public static void destroyAll() {
		clearGlobalContext();
		clearContextFactory();
		destroyContexts();
	}

}
