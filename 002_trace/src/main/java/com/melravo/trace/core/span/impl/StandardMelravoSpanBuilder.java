/*
 * Builds and starts one span from settings that are collected through chained calls and read only
 * when start(), build(), startManual() or startActive() runs. createSpan chooses the parent
 * context, trace id, transaction id, span id, order, application info and service name. Each one
 * comes from an explicit value first, then from the tracer's active span, then from a fresh UUID
 * or the global application info. start() then hands the span to the tracer's recorder unless
 * recording is suppressed. It notifies the active span's child callbacks and then the tracer's
 * span listeners.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanCallback;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import io.opentracing.Span;
import io.opentracing.SpanContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The {@link MelravoSpanBuilder} standard implementation
 *
 */
public class StandardMelravoSpanBuilder extends BaseStandardApplicationAwareMonitoringDataBuilder<MelravoSpan, MelravoSpanBuilder>
    implements MelravoSpanBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(MelravoSpanBuilder.class);

  private final MelravoTracer tracer;

  private final String operationName;

  /**
   * Counter shared across the spans of one trace; it is advanced only when no explicit order was
   * set.
   */
  private final AtomicLong spanCounter;

  /**
   * Empty default means the span receives "" rather than null when withDomainName or withClassName
   * is never called.
   */
  private String domainName = "";

  private String className = "";

  private String serviceName;

  private String traceId;

  private String transactionId;

  private String spanId;

  /**
   * Null means the order is taken from spanCounter at build time.
   */
  private Long spanOrder = null;

  /**
   * An explicit parent set here takes precedence over the active span and is never inspected for
   * the stop-recording marker.
   */
  private MelravoSpanContext parentSpanContext;

  private boolean ignoreActiveSpan;

  private boolean dontRecord;

  /**
   * Zero means the current wall-clock time in milliseconds is used when the span is created.
   */
  private long startTimestamp;

  private Map<String, Object> tags;

  private Map<String, Object> properties;

  private boolean entryPoint;

  private boolean newTraceEntry;

  /**
   * Constructs a new instance
   *
   * @param tracer the tracer
   * @param operationName the operation name of the span
   * @param spanCounter the span counter that we have related to the trace
   */
  public StandardMelravoSpanBuilder(MelravoTracer tracer, String operationName, AtomicLong spanCounter) {
    this.tracer = tracer;
    this.operationName = operationName;
    this.spanCounter = spanCounter;
  }

  @Override
  public MelravoSpanBuilder withDomainName(String domainName) {
    this.domainName = domainName;
    return this;
  }

  @Override
  public MelravoSpanBuilder withClassName(String className) {
    this.className = className;
    return this;
  }

  @Override
  public MelravoSpanBuilder withServiceName(String serviceName) {
    // Values that StringUtils.hasValue rejects are ignored, so an earlier name survives; a null
    // field later falls back to the parent or application name.
    if (StringUtils.hasValue(serviceName)) {
      this.serviceName = serviceName;
    }
    return this;
  }

  @Override
  public MelravoSpanBuilder withTraceId(String traceId) {
    this.traceId = traceId;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withTransactionId(String transactionId) {
    this.transactionId = transactionId;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withSpanId(String spanId) {
    this.spanId = spanId;
    return this;
  }

  @Override
  public MelravoSpanBuilder withSpanOrder(long spanOrder) {
    this.spanOrder = spanOrder;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder asChildOf(SpanContext parent) {
    if (!(parent instanceof MelravoSpanContext)) {
      throw new IllegalArgumentException("Only 'MelravoSpanContext' is allowed");
    }
    this.parentSpanContext = (MelravoSpanContext) parent;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder asChildOf(Span parent) {
    if (!(parent instanceof MelravoSpan)) {
      throw new IllegalArgumentException("Only 'MelravoSpan' is allowed");
    }
    // The check is on the span, but the cast is on its context; this assumes a MelravoSpan
    // returns a MelravoSpanContext.
    this.parentSpanContext = (MelravoSpanContext) parent.context();
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder addReference(String referenceType, SpanContext referencedContext) {
    // Always throws, so callers must link spans through asChildOf instead.
    throw new UnsupportedOperationException("'addReference' is supported yet");
  }

  @Override
  public StandardMelravoSpanBuilder ignoreActiveSpan() {
    this.ignoreActiveSpan = true;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder dontRecord() {
    this.dontRecord = true;
    return this;
  }

  @Override
  public MelravoSpanBuilder entryPoint(boolean newTraceEntry) {
    // Any entry point gets a new transaction id and does not inherit parent application info,
    // service name or local baggage; newTraceEntry additionally forces a new trace id.
    this.entryPoint = true;
    this.newTraceEntry = newTraceEntry;
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withTag(String key, String value) {
    // Null values are dropped; the map is created lazily so builders without tags allocate
    // nothing.
    if (value == null) {
      return this;
    }
    if (tags == null) {
      tags = new HashMap<>();
    }
    tags.put(key, value);
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withTag(String key, boolean value) {
    // A primitive boolean cannot be null, so no null guard is needed here.
    if (tags == null) {
      tags = new HashMap<>();
    }
    tags.put(key, value);
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withTag(String key, Number value) {
    if (value == null) {
      return this;
    }
    if (tags == null) {
      tags = new HashMap<>();
    }
    tags.put(key, value);
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withTag(String key, Object value) {
    if (value == null) {
      return this;
    }
    if (tags == null) {
      tags = new HashMap<>();
    }
    tags.put(key, value);
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withProperty(String key, Object value) {
    if (value == null) {
      return this;
    }
    if (properties == null) {
      properties = new HashMap<>();
    }
    properties.put(key, value);
    return this;
  }

  @Override
  public StandardMelravoSpanBuilder withStartTimestamp(long microseconds) {
    // Converts microseconds to milliseconds by integer division, e.g. 1,500,000 µs becomes 1500
    // ms; inputs under 1000 become 0 and so fall back to the current time.
    startTimestamp = microseconds / 1000L;
    return this;
  }

  @Override
  public MelravoSpan build() {
    return start();
  }

  @Override
  public MelravoScope startActive(boolean finishSpanOnClose) {
    MelravoSpan span = start();
    // The span is started before activation, so recording and listener notification happen even if
    // activation fails.
    return tracer.scopeManager().activate(span, finishSpanOnClose);
  }

  @Override
  @Deprecated
  public MelravoSpan startManual() {
    return start();
  }

  @Override
  public MelravoSpan start() {
    // Read before createSpan so the callbacks below go to the span that was active when start()
    // began.
    MelravoSpan parentSpan = tracer.activeSpan();
    MelravoSpan span = createSpan();
    // Checked after createSpan because createSpan can set dontRecord when the inherited parent
    // carries the stop-recording property.
    if (!dontRecord) {
      tracer.spanRecorder().add(span);
    } else {
      span.putProperty("MELRAVO::WAS_NOT_RECORDED", true);
    }
    if (parentSpan != null) {
      // Callbacks come from the active span's properties even when an explicit parent was given;
      // exceptions thrown by them are not caught.
      List<MelravoSpanCallback> spanCallbacks = parentSpan.getProperty("MELRAVO::SPAN_CALLBACKS");
      if (spanCallbacks != null) {
        for (MelravoSpanCallback spanCallback : spanCallbacks) {
          spanCallback.onChildSpanStarted(span);
        }
      }
    }
    Collection<MelravoSpanListener> spanListeners = tracer.spanListeners();
    if (spanListeners != null) {
      for (MelravoSpanListener spanListener : spanListeners) {
        try {
          spanListener.onSpanStarted(span);
        } catch (Throwable t) {
          LOGGER.error("Error occurred while notifying span listener" +
              " on span start: " + spanListener, t);
          // When rethrown, the remaining listeners are skipped and the already recorded span is
          // never returned.
          if (spanListener.failOnError()) {
            ExceptionUtils.sneakyThrow(t);
          }
        }
      }
    }
    return span;
  }

  private ApplicationInfo getApplicationInfo(MelravoSpan parentSpan) {
    // An explicitly set applicationInfo wins; a non-entry child copies every application field
    // from the parent, and anything else uses the global info.
    if (applicationInfo != null) {
      return applicationInfo;
    }
    if (parentSpan != null && !entryPoint) {
      return new ApplicationInfo(
          parentSpan.getApplicationId(),
          parentSpan.getApplicationInstanceId(),
          parentSpan.getApplicationDomainName(),
          parentSpan.getApplicationClassName(),
          parentSpan.getApplicationName(),
          parentSpan.getApplicationVersion(),
          parentSpan.getApplicationStage(),
          parentSpan.getApplicationRuntime(),
          parentSpan.getApplicationRuntimeVersion(),
          parentSpan.getApplicationTags());
    }
    return MonitoringSupport.getApplicationInfo();
  }

  private String getServiceName(MelravoSpan parentSpan) {
    if (serviceName != null) {
      return serviceName;
    }
    // Same precedence as the application info, but the global fallback is the application name.
    if (parentSpan != null && !entryPoint) {
      return parentSpan.getServiceName();
    }
    return MonitoringSupport.getApplicationInfo().getApplicationName();
  }

  private StandardMelravoSpan createSpan() {

    final long threadId = Thread.currentThread().getId();

    MelravoSpan parentSpan = tracer.activeSpan();

    // Both root flags depend only on the active span, regardless of asChildOf or ignoreActiveSpan.
    // For example, a parent recorded on thread 7 gives a span built on thread 9 threadLocalRoot
    // true.
    final boolean localRoot = parentSpan == null;
    final boolean threadLocalRoot;
    if (parentSpan == null) {
      threadLocalRoot = true;
    } else {
      threadLocalRoot = threadId != parentSpan.getThreadId();
    }

    boolean stopRecording = false;
    MelravoSpanContext parentSpanContext = this.parentSpanContext;
    // The active span is inherited only when no explicit parent was given and ignoreActiveSpan was
    // not called; the stop-recording marker is persisted onto this builder's dontRecord.
    if (parentSpanContext == null && !ignoreActiveSpan && parentSpan != null) {
      if (Boolean.TRUE.equals(parentSpan.getProperty("MELRAVO::STOP_RECORDING"))) {
        this.dontRecord = true;
        stopRecording = true;
      }
      parentSpanContext = parentSpan.context();
    }

    String traceId = this.traceId;
    if (traceId == null) {
      // Precedence: explicit id, then a new UUID for a new-trace entry, then the parent's trace
      // id, then a new UUID when there is no parent.
      if (entryPoint && newTraceEntry) {
        traceId = UUID.randomUUID().toString();
      } else if (parentSpanContext != null) {
        traceId = parentSpanContext.getTraceId();
      } else {
        traceId = UUID.randomUUID().toString();
      }
    }
    String transactionId = this.transactionId;
    if (transactionId == null) {
      // Unlike the trace id, any entry point starts a new transaction, so a continued trace can
      // hold several transactions.
      if (entryPoint) {
        transactionId = UUID.randomUUID().toString();
      } else if (parentSpanContext != null) {
        transactionId = parentSpanContext.getTransactionId();
      } else {
        transactionId = UUID.randomUUID().toString();
      }
    }
    String spanId = this.spanId;
    if (spanId == null) {
      spanId = UUID.randomUUID().toString();
    }

    ApplicationInfo applicationInfo = getApplicationInfo(parentSpan);

    // The span id doubles as the monitoring-data id. The order example: counter at 4 with no
    // explicit order yields order 5 and leaves the counter at 5.
    StandardMelravoSpan span = new StandardMelravoSpan(
        spanId,
        applicationInfo,
        tracer,
        parentSpanContext,
        traceId,
        transactionId,
        spanId,
        threadId,
        operationName,
        startTimestamp != 0L ? startTimestamp : System.currentTimeMillis(),
        spanOrder != null ? spanOrder : spanCounter.incrementAndGet(),
        localRoot,
        threadLocalRoot,
        entryPoint,
        newTraceEntry
    );

    span.setServiceName(getServiceName(parentSpan));
    span.setClassName(className);
    span.setDomainName(domainName);

    // setTags copies the entries into the span's own concurrent map, so later changes to this
    // builder's map do not reach the span.
    if (tags != null) {
      span.setTags(tags);
    }
    if (properties != null) {
      span.setProperties(properties);
    }

    // Re-marks the child so spans started beneath it also inherit the stop-recording state.
    if (stopRecording) {
      span.putProperty("MELRAVO::STOP_RECORDING", true);
    }

    return span;
  }
}
