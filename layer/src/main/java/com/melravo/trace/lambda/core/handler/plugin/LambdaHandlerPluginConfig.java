/*
 * Marks an annotation type so that its use on a handler or config class makes the factory build
 * pluginClass, kept at runtime for reflection.
 */
package com.melravo.trace.lambda.core.handler.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LambdaHandlerPluginConfig {

  Class<? extends LambdaHandlerPlugin> pluginClass();

}
