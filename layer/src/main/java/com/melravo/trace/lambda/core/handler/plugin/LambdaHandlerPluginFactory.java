/*
 * Builds the ordered plugin list for a Lambda handler by merging three sources by plugin name. The
 * sources are discovered plugin classes (when the handler config enables discovery), plugins
 * declared through annotations on the config and handler classes, and plugin instances listed in
 * the handler's config. Later sources replace earlier ones with the same name. Any candidate is
 * dropped if it reports itself disabled or if its name is in a disabled set read once from a
 * system property. The result is sorted by ascending order().
 */
package com.melravo.trace.lambda.core.handler.plugin;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class LambdaHandlerPluginFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(LambdaHandlerPluginFactory.class);
  /**
   * Filled once at class load and only read afterward, while getPlugins makes fresh instances from
   * these classes on every call.
   */
  private static final List<Class<? extends LambdaHandlerPlugin>> PLUGIN_CLASSES = new ArrayList<>();
  private static final Set<String> DISABLED_PLUGINS = new HashSet<>();

  static {
    PLUGIN_CLASSES.addAll(InstanceDiscovery.typesOf(LambdaHandlerPlugin.class));
    // The property is a comma-separated list in which each entry is trimmed and blank entries are
    // skipped, so " a, ,b " disables exactly "a" and "b"; an unset property disables nothing.
    String disabledPluginNames = PropertyUtils.getStringProperty("melravo.lambda.disabledpluginnames");
    if (disabledPluginNames != null) {
      for (String disabledPluginName : disabledPluginNames.split(",")) {
        disabledPluginName = disabledPluginName.trim();
        if (disabledPluginName.length() > 0) {
          DISABLED_PLUGINS.add(disabledPluginName);
        }
      }
    }
  }

  private LambdaHandlerPluginFactory() {
  }

  public static <Req, Res> List<LambdaHandlerPlugin<Req, Res>> getPlugins(
      LambdaHandler<Req, Res> handler, LambdaHandlerConfig<Req, Res> handlerConfig)
      throws Exception {

    Map<String, LambdaHandlerPlugin<Req, Res>> pluginMap = new HashMap<>();

    if (handlerConfig.enablePluginDiscovery()) {
      for (Class<? extends LambdaHandlerPlugin> pluginClass : PLUGIN_CLASSES) {
        try {
          // Class.newInstance needs an accessible no-argument constructor, and a failure is logged
          // and rethrown, which aborts the whole call instead of skipping this one plugin.
          LambdaHandlerPlugin plugin = pluginClass.newInstance();
          if (!plugin.isEnabled()) {
            continue;
          }
          String pluginName = plugin.name();
          if (DISABLED_PLUGINS.contains(pluginName)) {
            continue;
          }
          // Putting a name that is already present replaces the earlier entry, so among duplicate
          // names the last one seen wins.
          pluginMap.put(pluginName, plugin);
        } catch (IllegalAccessException | InstantiationException e) {
          LOGGER.error(String.format("Unable to instantiate handler plugin '%s'",
              pluginClass.getName()), e);
          throw e;
        }
      }
    }

    Class<? extends LambdaHandler> handlerClass = handler.getClass();
    Class<? extends LambdaHandlerConfig> configClass = handlerConfig.getClass();

    // Config-class annotations are scanned before handler-class ones and kept in that order, so of
    // two with the same plugin name the handler class's wins.
    Map<Annotation, Class<? extends LambdaHandlerPlugin>> pluginClasses = findPluginClasses(
        configClass, handlerClass);

    for (Map.Entry<Annotation, Class<? extends LambdaHandlerPlugin>> entry : pluginClasses
        .entrySet()) {
      Annotation pluginAnnotation = entry.getKey();
      Class<?> pluginAnnotationType = pluginAnnotation.annotationType();
      Class<? extends LambdaHandlerPlugin> pluginClass = entry.getValue();
      try {
        // Annotation-declared plugins need a public constructor whose single parameter is exactly
        // the annotation's own type, and the annotation instance is passed in so the plugin can
        // read its attribute values.
        Constructor<? extends LambdaHandlerPlugin> pluginCtor = pluginClass
            .getConstructor(pluginAnnotationType);
        // An InvocationTargetException here wraps an exception thrown by the plugin's constructor,
        // and it is rethrown as it is, without being unwrapped.
        LambdaHandlerPlugin plugin = pluginCtor.newInstance(pluginAnnotation);
        if (!plugin.isEnabled()) {
          continue;
        }
        String pluginName = plugin.name();
        if (DISABLED_PLUGINS.contains(pluginName)) {
          continue;
        }
        pluginMap.put(pluginName, plugin);
      } catch (NoSuchMethodException e) {
        LOGGER.error(String.format(
            "Unable to find suitable constructor (takes only one argument which is '%s') to instantiate handler plugin '%s'",
            pluginAnnotationType.getName(), pluginClass.getName()), e);
        throw e;
      } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
        LOGGER.error(String.format("Unable to instantiate handler plugin '%s'",
            pluginClass.getName()), e);
        throw e;
      }
    }

    // These instances come from handler.getConfig(), not from the handlerConfig parameter. Because
    // they are added last, they override discovered or annotated plugins that have the same name.
    List<? extends LambdaHandlerPlugin<Req, Res>> configuredPlugins = handler.getConfig()
        .getPlugins();
    if (configuredPlugins != null) {
      for (LambdaHandlerPlugin<Req, Res> configuredPlugin : configuredPlugins) {
        if (!configuredPlugin.isEnabled()) {
          continue;
        }
        String pluginName = configuredPlugin.name();
        if (DISABLED_PLUGINS.contains(pluginName)) {
          continue;
        }
        pluginMap.put(pluginName, configuredPlugin);
      }
    }

    // The sort is stable but its input follows HashMap iteration order, so plugins with equal
    // order() values have no defined relative order.
    List<LambdaHandlerPlugin<Req, Res>> plugins = new ArrayList<>(pluginMap.values());
    Collections.sort(plugins, new Comparator<LambdaHandlerPlugin<Req, Res>>() {
      @Override
      public int compare(LambdaHandlerPlugin<Req, Res> o1, LambdaHandlerPlugin<Req, Res> o2) {
        // Integer.compare gives the right sign even for extreme values such as Integer.MIN_VALUE
        // against 1, where a plain subtraction would overflow.
        return Integer.compare(o1.order(), o2.order());
      }
    });

    return plugins;
  }

  private static Map<Annotation, Class<? extends LambdaHandlerPlugin>> findPluginClasses(
      Class<?>... classes) {
    // Keyed by annotation instance, so each distinct annotation yields one plugin class entry, in
    // scan order.
    Map<Annotation, Class<? extends LambdaHandlerPlugin>> pluginClasses = new LinkedHashMap<>();

    for (Class<?> clazz : classes) {
      for (Annotation annotation : clazz.getAnnotations()) {
        Class<?> annotationType = annotation.annotationType();
        LambdaHandlerPluginConfig pluginConfig = annotationType
            .getAnnotation(LambdaHandlerPluginConfig.class);
        if (pluginConfig != null) {
          Class<? extends LambdaHandlerPlugin> pluginClass = pluginConfig.pluginClass();
          pluginClasses.put(annotation, pluginClass);
        }
      }
    }

    return pluginClasses;
  }

}
