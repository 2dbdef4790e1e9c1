package com.melravo.trace.lambda.integrations.spring;

import com.melravo.trace.common.instance.InstanceProvider;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.ResponseHolder;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableValidator;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Class that extends {@link LambdaHandlerPlugin} adding spring integration for
 * the lambda handler implementation
 * @param <Req> The event parameter class
 * @param <Res> The response class
 */
public class SpringLambdaHandlerPlugin<Req, Res> implements LambdaHandlerPlugin<Req, Res> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpringLambdaHandlerPlugin.class);
	private final Class<?> configClass;
	private final String configFile;
	private final SpringLambdaHandlerPluginConfig pluginConfig;
	private SpringContextSupplier contextSupplier;
	private LambdaHandler<Req, Res> handler;
	private boolean validate = true;
	private ValidatorFactory validatorFactory;
	private ExecutableValidator executableValidator;
	private Method doHandleRequestMethod;
	private List<SpringLambdaHandlerPluginExtension> extensions = new ArrayList<>();

	/**
	 * Constructor for {@link SpringLambdaHandlerPlugin} based on the spring
	 * config class
	 * @param configClass The class that holds the spring context configuration
	 */
	public SpringLambdaHandlerPlugin(Class<?> configClass) {
		this.configClass = configClass;
		this.configFile = null;
		this.pluginConfig = null;
	}

	/**
	 * Constructor for {@link SpringLambdaHandlerPlugin} based on the spring
	 * config class
	 * @param configClass     The class that holds the spring context configuration
	 * @param validate        Indicates if the validation should be activated
	 * @param validatorFactory The validator to be used
	 */
	public SpringLambdaHandlerPlugin(Class<?> configClass, boolean validate, ValidatorFactory validatorFactory) {
		this.configClass = configClass;
		this.configFile = null;
		this.validate = validate;
		this.validatorFactory = validatorFactory;
		this.pluginConfig = null;
	}


	/**
	 * Constructor for {@link SpringLambdaHandlerPlugin} based on a xml config
	 * @param configFile The xml spring context configuration
	 */
	public SpringLambdaHandlerPlugin(String configFile) {
		this.configClass = null;
		this.configFile = configFile;
		this.pluginConfig = null;
	}

	/**
	 * Constructor for {@link SpringLambdaHandlerPlugin} based on a xml config
	 * @param configFile The xml spring context configuration
	 * @param validate        Indicates if the validation should be activated
	 * @param validatorFactory The validator to be used
	 */
	public SpringLambdaHandlerPlugin(String configFile, boolean validate, ValidatorFactory validatorFactory) {
		this.configClass = null;
		this.configFile = configFile;
		this.validate = validate;
		this.validatorFactory = validatorFactory;
		this.pluginConfig = null;
	}

	/**
	 * Constructor for {@link SpringLambdaHandlerPlugin} based on a {@link SpringLambdaHandlerPluginConfig}
	 * @param pluginConfig The configuration for the spring lambda handler plugin
	 */
	public SpringLambdaHandlerPlugin(SpringLambdaHandlerPluginConfig pluginConfig) {
		// A null pluginConfig fails here with NullPointerException.
		this.configClass = pluginConfig.configClass();
		this.configFile = pluginConfig.configFile();
		this.pluginConfig = pluginConfig;
		this.validate = pluginConfig.validate();
		// ValidatorFactory.class is the annotation default and means "not set". The field then
		// stays null, and initValidation looks up or builds a factory.
		if (!pluginConfig.validatorFactory().equals(ValidatorFactory.class)) {
			this.validatorFactory = InstanceProvider.getInstance(pluginConfig.validatorFactory(), InstanceScope.GLOBAL);
		}
	}

	/**
	 * Returns the spring context supplier to be able to retrieve any spring context
	 * elements
	 * @return The supplier
	 */
	public SpringContextSupplier getSpringContextSupplier() {
		return contextSupplier;
	}

	/**
	 * configClass takes precedence. Object.class and "" are the annotation defaults and count as
	 * unset. With neither set, an IllegalArgumentException is thrown. When createIfNotExist is
	 * false the result may be null.
	 */
	private ApplicationContext retrieveApplicationContext(boolean createIfNotExist) {
		ApplicationContext applicationContext = null;
		try {
			if (configClass != null && !configClass.equals(Object.class)) {
				applicationContext = createIfNotExist ? SpringContextManager.getOrCreateContext(configClass) : SpringContextManager.getContext(configClass);
			} else {
				if (configFile == null || configFile.equals("")) {
					throw new IllegalArgumentException("One of the 'configClass' or `configFile` properties must be configured!");
				}
				applicationContext = createIfNotExist ? SpringContextManager.getOrCreateContext(configFile) : SpringContextManager.getContext(configFile);
			}
			// Instantiate extensions
			if (pluginConfig != null) {
				// Each extension needs an accessible no-arg constructor. The onInit guard keeps
				// this from running twice on one plugin, so extensions are not added twice.
				for (Class<? extends SpringLambdaHandlerPluginExtension> extensionClass : pluginConfig.extensions()) {
					SpringLambdaHandlerPluginExtension extension = extensionClass.newInstance();
					extensions.add(extension);
				}
			}
		} catch (Throwable t) {
			// Catches Throwable so failures from context creation and from extension construction
			// are both logged here.
			LOGGER.error("Unable to instantiate SpringLambdaHandlerPlugin!", t);
			ExceptionUtils.sneakyThrow(t);
		}
		return applicationContext;
	}

	@Override
	public String name() {
		return "spring";
	}

	@Override
	public void onInit(LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> config) {
		// One plugin instance binds to exactly one handler; a second onInit throws.
		if (this.handler != null) {
			throw new IllegalStateException("Plugin already initiated with handler " + this.handler.toString());
		}
		this.handler = handler;
		ApplicationContext applicationContext = retrieveApplicationContext(true);
		// Perform autowiring
		applicationContext.getAutowireCapableBeanFactory().autowireBean(handler);
		// Must be created before initValidation, which uses it to look up the "validator" bean,
		// and before the extensions receive it.
		this.contextSupplier = new SyncSpringContextSupplier(applicationContext);
		if (validate) {
			initValidation();
		}
		if (!extensions.isEmpty()) {
			for (SpringLambdaHandlerPluginExtension extension : extensions) {
				extension.onInit(contextSupplier, handler);
			}
		}
	}

	private void initValidation() {
		if (validatorFactory == null) {
			try {
				// A bean named "validator" must be a ValidatorFactory or the cast fails. It is
				// used as is, without processValidatorFactory. A missing bean is ignored and the
				// default is built below.
				validatorFactory = (ValidatorFactory) contextSupplier.get().getBean("validator");
			} catch (NoSuchBeanDefinitionException nbde) {
				// Nothing to do
			}
		} else {
			// A supplied factory gets afterPropertiesSet here if it is an InitializingBean.
			processValidatorFactory(validatorFactory);
		}
		if (validatorFactory == null) {
			validatorFactory = createDefaultValidatorFactory();
			processValidatorFactory(validatorFactory);
		}
		executableValidator = validatorFactory.getValidator().forExecutables();
		// Retrieve doHandleRequest method to be able to validate its parameters
		Method[] methods = handler.getClass().getMethods();
		// Skip compiler generated bridge methods so the concretely typed
		// doHandleRequest is used
		for (Method method : methods) {
			// getMethods returns public methods, inherited ones included, in no set order. If
			// several non-bridge doHandleRequest overloads exist, which one is picked is not
			// fixed.
			if (method.getName().equals("doHandleRequest") && !method.isBridge()) {
				doHandleRequestMethod = method;
				break;
			}
		}
		if (doHandleRequestMethod == null) {
			// With validation on, init fails unless the handler has a public doHandleRequest.
			throw new IllegalStateException("There is no available 'doHandleRequest' to be used for validation");
		}
		LOGGER.info("Activated validation support");
	}

	private void processValidatorFactory(ValidatorFactory validatorFactory) {
		if (validatorFactory instanceof InitializingBean) {
			try {
				((InitializingBean) validatorFactory).afterPropertiesSet();
			} catch (Exception e) {
				ExceptionUtils.sneakyThrow(e);
			}
		}
	}

	private ValidatorFactory createDefaultValidatorFactory() {
		// Reports support only for classes that pass the parent check and carry @Validated,
		// directly or as a meta-annotation.
		return new LocalValidatorFactoryBean() {
			@Override
			public boolean supports(Class<?> clazz) {
				if (!super.supports(clazz)) {
					return false;
				}
				if (AnnotatedElementUtils.isAnnotated(clazz, Validated.class)) {
					return true;
				}
				return false;

			}
		};
	}

	/**
	 * Messages are joined with newlines, for example "must not be null\nsize must be between 1 and
	 * 5"; set order decides line order. message is used only when the set is null, and an empty
	 * set gives "".
	 */
	private String generateValidationExceptionMessage(String message,
			Set<ConstraintViolation> constraintViolations) {
		StringBuilder sb = new StringBuilder();
		if (constraintViolations != null) {
			for (ConstraintViolation constraintViolation : constraintViolations) {
				if (!sb.toString().isEmpty()) {
					sb.append("\n");
				}
				sb.append(constraintViolation.getMessage());
			}
		} else {
			if (message != null) {
				sb.append(message);
			}
		}
		return sb.toString();
	}

	private void handleValidation(Req request, LambdaContext lambdaContext) {
		// executableValidator stays null when validation is off or onInit has not run, so nothing
		// is checked.
		if (validate && executableValidator != null) {
			Set<ConstraintViolation> constraintViolations = (Set) executableValidator
					.validateParameters(handler, doHandleRequestMethod, new Object[]{request, lambdaContext});
			if (constraintViolations.size() > 0) {
				// Thrown before the handler runs, carrying all violations.
				throw new ConstraintViolationException(generateValidationExceptionMessage(null, constraintViolations), (Set) constraintViolations);
			}
		}
	}

	@Override
	public boolean onRequest(LambdaHandler<Req, Res> lambdaHandler, Req request, LambdaContext lambdaContext, ResponseHolder responseHolder) {
		// Extensions run in configured order before validation. The first one returning false
		// stops the rest, and validation is skipped.
		if (!extensions.isEmpty()) {
			for (SpringLambdaHandlerPluginExtension extension : extensions) {
				if (!extension.onRequest(request, lambdaContext)) {
					return false;
				}
			}
		}
		handleValidation(request, lambdaContext);
		return true;
	}

	@Override
	public void onResponse(LambdaHandler<Req, Res> lambdaHandler, Res response, LambdaContext lambdaContext) {
		if (!extensions.isEmpty()) {
			for (SpringLambdaHandlerPluginExtension extension : extensions) {
				extension.onResponse(response, lambdaContext);
			}
		}
	}

	@Override
	public boolean onError(LambdaHandler<Req, Res> lambdaHandler, Req request, LambdaContext lambdaContext, Throwable error, ResponseHolder responseHolder) {
		if (!extensions.isEmpty()) {
			for (SpringLambdaHandlerPluginExtension extension : extensions) {
				// Every extension is notified, and the result is true whatever they do.
				extension.onError(request, lambdaContext, error);
			}
		}
		return true;
	}

	/**
	 * Internal implementation for a spring context supplier
	 */
	private static class SyncSpringContextSupplier implements SpringContextSupplier {

		private final ApplicationContext applicationContext;

		public SyncSpringContextSupplier(ApplicationContext applicationContext) {
			this.applicationContext = applicationContext;
		}

		@Override
		public ApplicationContext get() {
			return applicationContext;
		}

		@Override
		public ApplicationContext getNow() {
			return applicationContext;
		}
	}
}
