package com.melravo.trace.lambda.integrations.spring;

import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPluginConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.ValidatorFactory;

/**
 * Annotation to set a lambda plugin for spring context integration
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@LambdaHandlerPluginConfig(pluginClass = SpringLambdaHandlerPlugin.class)
public @interface SpringLambdaHandlerPluginConfig {

	/**
	 * The spring config class
	 * @return The spring config class
	 */
	Class<?> configClass() default java.lang.Object.class;

	/**
	 * The xml config file
	 * @return The xml config file
	 */
	String configFile() default "";

	/**
	 * Indicates whether validation should be performed
	 * @return true validation should be performed else false
	 */
	boolean validate() default true;

	/**
	 * The validator factory
	 * @return The validator factory if default implementation should not be used
	 */
	Class<? extends ValidatorFactory> validatorFactory() default ValidatorFactory.class;

	/**
	 * The extensions that will be picked up during plugin initialization
	 * @return The extensions that will be picked up during plugin initialization
	 */
	Class<? extends SpringLambdaHandlerPluginExtension>[] extensions() default {};
}
