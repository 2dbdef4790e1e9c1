/*
 * Throws an error while spans are handled: on span initialization, or on span finish when
 * configured, it draws a random number and throws an error built by a factory with the configured
 * percentage chance. Defaults are read once at class load through PropertyUtils, and a static
 * block builds the default factory either from a configured factory instance or from an error type
 * name and message. The constructors taking a type and message, a factory, or a config map lead to
 * one of two range-checking constructors, and the nested builder picks between those two depending
 * on whether a factory was set.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.factory.Factory;
import com.melravo.trace.common.instance.InstanceScope;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.InstanceUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanListenerBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;

/**
 * This span listener intercepts the initialization or finish of the span and
 * injects an error with a configurable exception type and message with a
 * configurable chance of occurring.
 *
 * <ul>
 * <li>{@code ErrorType} -> Exception name to be used. Default is 'RuntimeException'.</li>
 * <li>{@code ErrorMessage} -> Exception message to be used. Default is 'Error injected by Melravo!'.</li>
 * <li>{@code InjectOnFinish} -> When to inject the error, on span initialization or finish. Default is on initialization.</li>
 * </ul>
 *
 */
public class ErrorInjectorSpanListener implements MelravoSpanListener {
  private static final Logger LOGGER = LoggerFactory.getLogger(ErrorInjectorSpanListener.class);

  private static final boolean DEFAULT_INJECT_ON_FINISH = PropertyUtils.getBooleanProperty("melravo.trace.span.listener.errorinjector.injectonfinish", false);

  private static final Factory<Throwable> DEFAULT_ERROR_FACTORY;

  private static final int DEFAULT_INJECT_PERCENTAGE = PropertyUtils.getIntegerProperty("melravo.trace.span.listener.errorinjector.injectpercentage", 100);

  private static final String DEFAULT_ERROR_MESSAGE = PropertyUtils.getStringProperty("melravo.trace.span.listener.errorinjector.errormessage", "Error injected by Melravo!");

  static {
    // A factory instance obtained from the errorfactory property takes precedence; the type and
    // message properties are only read when that lookup yields null.
    Factory errorFactory = InstanceUtils.getInstanceFromProperties(null, "melravo.trace.span.listener.errorinjector.errorfactory", InstanceScope.GLOBAL);

    if (errorFactory == null) {
      // An absent or empty type name falls back to RuntimeException.
      String errorTypeName = PropertyUtils.getStringProperty("melravo.trace.span.listener.errorinjector.errortype");
      if (StringUtils.isNullOrEmpty(errorTypeName)) {
        errorTypeName = RuntimeException.class.getName();
      }

      String errorMessage = PropertyUtils.getStringProperty("melravo.trace.span.listener.errorinjector.errormessage");
      if (StringUtils.isNullOrEmpty(errorMessage)) {
        errorMessage = DEFAULT_ERROR_MESSAGE;
      }

      // Any failure to load the class or build the factory is logged, and the default factory is
      // then assigned null.
      try {
        Class<? extends Throwable> errorType = ClassUtils.getClassWithException(errorTypeName);
        errorFactory = createErrorFactory(errorType, errorMessage);
      } catch (Throwable t) {
        // If the default class can not be loaded:
        LOGGER.error(String.format("Unable to load class for error type '%s' to be used by 'ErrorInjectorMelravoSpanListener'", errorTypeName), t);
      }
    }

    DEFAULT_ERROR_FACTORY = errorFactory;
  }

  private final boolean injectOnFinish;

  private final Factory<? extends Throwable> errorFactory;

  private final int injectPercentage;

  /**
   * Uses the values resolved at class load, including the static default factory.
   */
  public ErrorInjectorSpanListener() {
    this(DEFAULT_INJECT_ON_FINISH, DEFAULT_ERROR_FACTORY, DEFAULT_INJECT_PERCENTAGE);
  }

  public ErrorInjectorSpanListener(boolean injectOnFinish, Class<? extends Throwable> errorType, String errorMessage) {
    this(injectOnFinish, errorType, errorMessage, DEFAULT_INJECT_PERCENTAGE);
  }

  public ErrorInjectorSpanListener(boolean injectOnFinish, Class<? extends Throwable> errorType, String errorMessage, int injectPercentage) {
    // Rejects values outside 0..100, such as 101 or -1, before any field is assigned.
    if (injectPercentage > 100 || injectPercentage < 0) {
      throw new IllegalArgumentException("Inject percentage can only be between 0 and 100 but it is " + injectPercentage);
    }

    this.injectOnFinish = injectOnFinish;
    // The constructor lookup happens once here; each injection then creates a new throwable from
    // it.
    this.errorFactory = createErrorFactory(errorType, errorMessage);
    this.injectPercentage = injectPercentage;
  }

  public ErrorInjectorSpanListener(boolean injectOnFinish, Factory<? extends Throwable> errorFactory) {
    this(injectOnFinish, errorFactory, DEFAULT_INJECT_PERCENTAGE);
  }

  public ErrorInjectorSpanListener(boolean injectOnFinish, Factory<? extends Throwable> errorFactory, int injectPercentage) {
    if (injectPercentage > 100 || injectPercentage < 0) {
      throw new IllegalArgumentException("Inject percentage can only be between 0 and 100 but it is " + injectPercentage);
    }

    this.injectOnFinish = injectOnFinish;
    this.errorFactory = errorFactory;
    this.injectPercentage = injectPercentage;
  }

  /**
   * Missing keys take the property-based defaults, but present values must already have the right
   * types, for example an Integer for injectPercentage, or the casts throw ClassCastException. The
   * errorType entry is resolved by getErrorClass.
   */
  public ErrorInjectorSpanListener(Map<String, Object> config) {
    this((boolean) config.getOrDefault("injectOnFinish", DEFAULT_INJECT_ON_FINISH),
        getErrorClass(config),
        (String) config.getOrDefault("errorMessage", DEFAULT_ERROR_MESSAGE),
        (int) config.getOrDefault("injectPercentage", DEFAULT_INJECT_PERCENTAGE));
  }

  private static Class getErrorClass(Map<String, Object> config) {
    String className = (String) config.getOrDefault("errorType", RuntimeException.class.getName());
    Class clazz = ClassUtils.getClass(className);

    // A null result means the named class was not found, which is reported as an
    // IllegalArgumentException naming it.
    if (clazz == null) {
      throw new IllegalArgumentException("No error type could be found as error type: " + className);
    }
    return clazz;
  }

  private static Factory<? extends Throwable> createErrorFactory(Class<? extends Throwable> errorType, String errorMessage) {
    Constructor<? extends Throwable> errorCtor = null;
    try {
      // getConstructor only finds a public constructor taking a single String; any failure leaves
      // errorCtor null and selects the no-argument path below.
      errorCtor = errorType.getConstructor(String.class);
    } catch (Throwable t) {
      // No message constructor, the no-arg constructor is used instead
    }

    if (errorCtor != null) {
      Constructor<? extends Throwable> eCtor = errorCtor;
      return () -> {
        try {
          // An exception thrown inside the error type's own constructor arrives wrapped in
          // InvocationTargetException; it and the other reflection errors are rethrown through
          // sneakyThrow without being declared.
          return eCtor.newInstance(errorMessage);
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
          ExceptionUtils.sneakyThrow(e);
          return null;
        }
      };
    } else {
      return () -> {
        try {
          // The message is not used on this path, so the type needs an accessible no-argument
          // constructor.
          return errorType.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
          ExceptionUtils.sneakyThrow(e);
          return null;
        }
      };
    }
  }

  /**
   * Span start never triggers injection; only initialization or finish can.
   */
  @Override
  public void onSpanStarted(MelravoSpan span) {

  }

  @Override
  public void onSpanInitialized(MelravoSpan span) {
    // Exactly one of the two hooks injects, as chosen by injectOnFinish.
    if (!this.injectOnFinish) {
      injectError();
    }
  }

  @Override
  public void onSpanFinished(MelravoSpan span) {
    if (this.injectOnFinish) {
      injectError();
    }
  }

  @Override
  public boolean failOnError() {
    return true;
  }

  protected void injectError() {
    ThreadLocalRandom random = ThreadLocalRandom.current();
    // perc lies in 1..100, so 100 - perc lies in 0..99. With injectPercentage 30 the test passes
    // only for perc 71..100, which is 30 of 100 values or 30%. A setting of 0 never passes, and
    // 100 always passes.
    int perc = 1 + random.nextInt(100);
    if (this.injectPercentage > (100 - perc)) {
      Throwable error = errorFactory.create();
      // A factory that returns null skips the throw for that call.
      if (error != null) {
        ExceptionUtils.sneakyThrow(error);
      }
    }
  }

  /**
   * Returns a new builder of ErrorInjectorSpanListener.
   * @return The builder reference.
   */
  public static ErrorInjectorSpanListenerBuilder builder() {
    return new ErrorInjectorSpanListenerBuilder();
  }

  /**
   * Builder for {@link ErrorInjectorSpanListener}.
   */
  public static class ErrorInjectorSpanListenerBuilder implements MelravoSpanListenerBuilder<ErrorInjectorSpanListener> {
    /**
     * Defaults to false, so built listeners inject on initialization unless this is set.
     */
    private boolean injectOnFinish;

    /**
     * Defaults to RuntimeException, as the listener's documentation states.
     */
    private Class<? extends Throwable> errorType = RuntimeException.class;

    private String errorMessage;

    /**
     * When set, build uses this and ignores errorType and errorMessage.
     */
    private Factory<? extends Throwable> errorFactory;

    /**
     * Not range-checked here; build hands it to a constructor that throws IllegalArgumentException
     * outside 0..100.
     */
    private int injectPercentage = 100;


    @Override
    public ErrorInjectorSpanListener build() {
      // The factory-based constructor is chosen whenever a factory was supplied; otherwise the
      // type and message are turned into a factory by createErrorFactory.
      if (this.errorFactory != null) {
        return new ErrorInjectorSpanListener(this.injectOnFinish, this.errorFactory, this.injectPercentage);
      } else {
        return new ErrorInjectorSpanListener(this.injectOnFinish, this.errorType, this.errorMessage, this.injectPercentage);
      }
    }

    public ErrorInjectorSpanListenerBuilder injectOnFinish(boolean injectOnFinish) {
      this.injectOnFinish = injectOnFinish;
      return this;
    }

    public ErrorInjectorSpanListenerBuilder errorType(Class<? extends Throwable> errorType) {
      this.errorType = errorType;
      return this;
    }

    public ErrorInjectorSpanListenerBuilder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public ErrorInjectorSpanListenerBuilder errorFactory(Factory<? extends Throwable> errorFactory) {
      this.errorFactory = errorFactory;
      return this;
    }

    public ErrorInjectorSpanListenerBuilder injectPercentage(int injectPercentage) {
      this.injectPercentage = injectPercentage;
      return this;
    }
  }
}
