package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringData;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.span.MelravoMutableSpan;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.core.span.MelravoSpanLog;
import com.fasterxml.jackson.annotation.JsonIgnore;
import org.slf4j.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The {@link MelravoSpan} standard implementation
 *
 */
public class StandardMelravoSpan extends BaseStandardApplicationAwareMonitoringData implements MelravoMutableSpan {
  
  /**
   * Listener failures in start, init and finish are logged here before any rethrow, so one failing
   * listener does not hide the error.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StandardMelravoSpan.class);

  private final MelravoTracer tracer;

  private final MelravoSpanContext parentSpanContext;

  private final MelravoSpanContext spanContext;

  private final String traceId;

  private final String transactionId;

  private final String spanId;

  private final long threadId;

  private volatile String operationName;

  private volatile String serviceName;

  private volatile String className;

  private volatile String domainName;

  private final long startTimestamp;

  private final long spanOrder;

  /**
   * Zero means not finished yet. finish() uses a compare-and-set from zero, so only the first call
   * wins and listeners hear about the finish once.
   */
  private final AtomicLong finishTimestamp = new AtomicLong(0L);

  /**
   * Concurrent maps and sets let tags, logs and properties be written from several threads. A null
   * key or value makes ConcurrentHashMap throw, so the setters skip null values.
   */
  private final Map<String, Object> tags = new ConcurrentHashMap<>();

  /**
   * The logs are a set, so two entries that compare equal are kept once.
   */
  private final Set<MelravoSpanLog> logs = Collections.newSetFromMap(new ConcurrentHashMap<>());

  private final Map<String, Object> properties = new ConcurrentHashMap<>();

  /**
   * This guards initCompleted() so onSpanInitialized runs at most once per span.
   */
  private final AtomicBoolean initCompleted = new AtomicBoolean(false);

  private final boolean localRoot;

  private final boolean threadLocalRoot;

  private final boolean entryPoint;

  private final boolean newTraceEntry;

  /**
   * Constructs a new instance
   *
   * @param id                   the span unique id
   * @param applicationId        the application id
   * @param applicationInstanceId the application instance id
   * @param applicationDomainName the application domain name
   * @param applicationClassName the application class name
   * @param applicationName      the application name
   * @param applicationVersion   the application version
   * @param applicationStage     the application stage
   * @param applicationRuntime   the application runtime
   * @param applicationRuntimeVersion the application runtime version
   * @param applicationTags      the application info tags
   * @param tracer               the tracer
   * @param parentSpanContext    the parent span context
   * @param traceId              the trace id
   * @param transactionId        the transaction id
   * @param spanId               the span id
   * @param threadId             the thread id in which we record the span
   * @param operationName        the operation name of the span
   * @param startTimestamp       the start timestamp of the span
   * @param spanOrder            the order of the span
   * @param localRoot            whether this span is the local trace root span
   * @param threadLocalRoot      whether this span is the thread local root span
   * @param entryPoint           whether this span is the entry point
   * @param newTraceEntry        whether this span is the start of a new trace
    */
  public StandardMelravoSpan(
      String id,
      String applicationId,
      String applicationInstanceId,
      String applicationDomainName,
      String applicationClassName,
      String applicationName,
      String applicationVersion,
      String applicationStage,
      String applicationRuntime,
      String applicationRuntimeVersion,
      Map<String, Object> applicationTags,
      MelravoTracer tracer,
      MelravoSpanContext parentSpanContext,
      String traceId,
      String transactionId,
      String spanId,
      long threadId,
      String operationName,
      long startTimestamp,
      long spanOrder,
      boolean localRoot,
      boolean threadLocalRoot,
      boolean entryPoint,
      boolean newTraceEntry) {

    super(id, applicationId, applicationInstanceId, applicationDomainName, applicationClassName, applicationName,
        applicationVersion, applicationStage, applicationRuntime, applicationRuntimeVersion, applicationTags);

    this.tracer = tracer;
    this.parentSpanContext = parentSpanContext;
    // Baggage is taken from the parent when one is given; with no parent the context starts with
    // null baggage maps.
    this.spanContext = new StandardMelravoSpanContext(
        traceId,
        transactionId,
        spanId,
        parentSpanContext != null ? parentSpanContext.getBaggageItems() : null,
        parentSpanContext != null ? parentSpanContext.getLocalBaggageItems() : null
    );
    this.traceId = traceId;
    this.transactionId = transactionId;
    this.spanId = spanId;
    this.threadId = threadId;
    this.operationName = operationName;
    this.startTimestamp = startTimestamp;
    this.spanOrder = spanOrder;
    this.localRoot = localRoot;
    this.threadLocalRoot = threadLocalRoot;
    this.entryPoint = entryPoint;
    this.newTraceEntry = newTraceEntry;
  }

  /**
   * Constructs a new instance
   *
   * @param id                    the span unique id
   * @param applicationInfo       the application info
   * @param tracer                the tracer
   * @param parentSpanContext     the parent span context
   * @param traceId               the trace id
   * @param transactionId         the transaction id
   * @param spanId                the span id
   * @param threadId              the thread id in which we record the span
   * @param operationName         the operation name of the span
   * @param startTimestamp        the start timestamp of the span
   * @param spanOrder             the order of the span
   * @param localRoot             whether this span is the local trace root span
   * @param threadLocalRoot       whether this span is the thread local root span
   * @param entryPoint            whether this span is the entry point
   * @param newTraceEntry         whether this span is the start of a new trace
   *
   */
  public StandardMelravoSpan(
      String id,
      ApplicationInfo applicationInfo,
      MelravoTracer tracer,
      MelravoSpanContext parentSpanContext,
      String traceId,
      String transactionId,
      String spanId,
      long threadId,
      String operationName,
      long startTimestamp,
      long spanOrder,
      boolean localRoot,
      boolean threadLocalRoot,
      boolean entryPoint,
      boolean newTraceEntry) {

    super(id, applicationInfo);
    this.tracer = tracer;
    this.parentSpanContext = parentSpanContext;
    // Unlike the other constructor, an entry point does not inherit the parent's local baggage,
    // while shared baggage still comes from the parent.
    this.spanContext = new StandardMelravoSpanContext(
        traceId,
        transactionId,
        spanId,
        parentSpanContext != null ? parentSpanContext.getBaggageItems() : null,
        entryPoint ? null : (parentSpanContext != null ? parentSpanContext.getLocalBaggageItems() : null)
    );
    this.traceId = traceId;
    this.transactionId = transactionId;
    this.spanId = spanId;
    this.threadId = threadId;
    this.operationName = operationName;
    this.startTimestamp = startTimestamp;
    this.spanOrder = spanOrder;
    this.localRoot = localRoot;
    this.threadLocalRoot = threadLocalRoot;
    this.entryPoint = entryPoint;
    this.newTraceEntry = newTraceEntry;
  }

  @Override
  public MelravoSpanContext context() {
    return spanContext;
  }

  @Override
  public MelravoSpanContext parentContext() {
    return parentSpanContext;
  }

  @Override
  @JsonIgnore
  public MelravoTracer getTracer() {
    return tracer;
  }

  @Override
  public String getTraceId() {
    return traceId;
  }

  @Override
  public String getTransactionId() {
    return transactionId;
  }

  /**
   * A root span has no parent context, so its parent id is null.
   */
  @Override
  public String getParentSpanId() {
    if (parentSpanContext != null) {
      return parentSpanContext.getSpanId();
    }
    return null;
  }

  @Override
  public long getThreadId() {
    return threadId;
  }

  @Override
  public long getSpanOrder() {
    return spanOrder;
  }

  @Override
  public String getOperationName() {
    return operationName;
  }

  @Override
  public StandardMelravoSpan setOperationName(String operationName) {
    this.operationName = operationName;
    return this;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public MelravoSpan setServiceName(String serviceName) {
    this.serviceName = serviceName;
    return this;
  }

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public StandardMelravoSpan setClassName(String className) {
    this.className = className;
    return this;
  }

  @Override
  public String getDomainName() {
    return domainName;
  }

  @Override
  public StandardMelravoSpan setDomainName(String domainName) {
    this.domainName = domainName;
    return this;
  }

  @Override
  public long getStartTimestamp() {
    return startTimestamp;
  }

  @Override
  public long getFinishTimestamp() {
    return finishTimestamp.get();
  }

  @Override
  public <T> T getTag(String name) {
    return (T) tags.get(name);
  }

  @Override
  public Map<String, Object> getTags() {
    return tags;
  }

  @Override
  public MelravoSpan setTags(Map<String, Object> tags) {
    // A null map throws here. Null values inside the map also make the concurrent map throw.
    this.tags.putAll(tags);
    return this;
  }

  @Override
  public MelravoSpan setTag(String key, String value) {
    // A null value leaves any existing tag under this key untouched. It does not remove the tag;
    // use removeTag for that.
    if (value != null) {
      tags.put(key, value);
    }
    return this;
  }

  @Override
  public MelravoSpan setTag(String key, boolean value) {
    tags.put(key, value);
    return this;
  }

  @Override
  public MelravoSpan setTag(String key, Number value) {
    if (value != null) {
      tags.put(key, value);
    }
    return this;
  }

  @Override
  public MelravoSpan setTag(String name, Object value) {
    if (value != null) {
      tags.put(name, value);
    }
    return this;
  }

  @Override
  public MelravoSpan removeTag(String name) {
    tags.remove(name);
    return this;
  }

  @Override
  public MelravoSpan log(Map<String, ?> fields) {
    // All entries in one call get the same millisecond timestamp.
    long timestamp = System.currentTimeMillis();
    for (Map.Entry<String, ?> e : fields.entrySet()) {
      logs.add(new StandardMelravoSpanLog<>(e.getKey(), e.getValue(), timestamp));
    }
    return this;
  }

  @Override
  public MelravoSpan log(long timestampMicroseconds, Map<String, ?> fields) {
    // Microseconds are turned into milliseconds by integer division, so 1,234,567 µs becomes 1,234
    // ms and the fraction is lost.
    long timestamp = timestampMicroseconds / 1000L;
    for (Map.Entry<String, ?> e : fields.entrySet()) {
      logs.add(new StandardMelravoSpanLog<>(e.getKey(), e.getValue(), timestamp));
    }
    return this;
  }

  @Override
  public MelravoSpan log(String event) {
    // An event log has a null key, which tells it apart from field logs.
    logs.add(new StandardMelravoSpanLog<>(null, event, System.currentTimeMillis()));
    return this;
  }

  @Override
  public MelravoSpan log(long timestampMicroseconds, String event) {
    logs.add(new StandardMelravoSpanLog<>(null, event, timestampMicroseconds / 1000L));
    return this;
  }

  @Override
  public String getBaggageItem(String key) {
    return spanContext.getBaggageItem(key);
  }

  @Override
  public MelravoSpan setBaggageItem(String key, String value) {
    spanContext.setBaggageItem(key, value);
    return this;
  }

  @Override
  public <P> P getProperty(String propName) {
    return (P) properties.get(propName);
  }

  @Override
  @JsonIgnore
  public Map<String, Object> getProperties() {
    // Callers get a read-only view that still follows later changes to the properties.
    return Collections.unmodifiableMap(properties);
  }

  @Override
  public <P> P putProperty(String propName, P propValue) {
    // This returns the previous value, or null if there was none. The cast is unchecked, so a
    // wrong type fails at the caller's assignment.
    return (P) properties.put(propName, propValue);
  }

  @Override
  public <P> P putPropertyIfAbsent(String propName, P propValue) {
    return (P) properties.putIfAbsent(propName, propValue);
  }

  @Override
  public <P> P removeProperty(String propName) {
    return (P) properties.remove(propName);
  }

  @Override
  public MelravoSpan setProperties(Map<String, Object> properties) {
    this.properties.putAll(properties);
    return this;
  }

  @Override
  public void clearProperties() {
    properties.clear();
  }

  @Override
  public <T> T getLocalBaggageItem(String key) {
    return spanContext.getLocalBaggageItem(key);
  }

  @Override
  public MelravoSpan setLocalBaggageItem(String key, Object value) {
    spanContext.setLocalBaggageItem(key, value);
    return this;
  }

  @Override
  public boolean isLocalRoot() {

    return localRoot;
  }

  @Override
  public boolean isThreadLocalRoot() {
    return threadLocalRoot;
  }

  @Override
  public boolean isEntryPoint() {
    return entryPoint;
  }

  @Override
  public boolean isNewTraceEntry() {
    return newTraceEntry;
  }

  @Override
  public void finish() {
    // Only the first finish call sets the time and runs the listeners; later calls do nothing. A
    // finish time of 0 would leave the span open.
    if (finishTimestamp.compareAndSet(0L, System.currentTimeMillis())) {
      doFinish();
    }
  }

  @Override
  public void finish(long finishMicros) {
    // The time is converted from micros to millis as in log(). A value under 1000 µs turns into 0,
    // so the span stays unfinished and a later finish can still succeed.
    if (finishTimestamp.compareAndSet(0L, finishMicros / 1000L)) {
      doFinish();
    }
  }

  /**
   * Each listener is isolated. An error is logged and the loop goes on, unless that listener asks
   * via failOnError to have the error rethrown, which also skips the listeners after it.
   */
  private void doFinish() {
    Collection<MelravoSpanListener> spanListeners = tracer.getSpanListeners();
    if (spanListeners != null) {
      for (MelravoSpanListener spanListener : spanListeners) {
        try {
          spanListener.onSpanFinished(this);
        } catch (Throwable t) {
          LOGGER.error("Error occurred while notifying span listener" +
              " on span finish: " + spanListener, t);
          if (spanListener.failOnError()) {
            ExceptionUtils.sneakyThrow(t);
          }
        }
      }
    }
  }

  @Override
  public void initCompleted() {
    if (initCompleted.compareAndSet(false, true)) {
      Collection<MelravoSpanListener> spanListeners = tracer.getSpanListeners();
      if (spanListeners != null) {
        for (MelravoSpanListener spanListener : spanListeners) {
          try {
            spanListener.onSpanInitialized(this);
          } catch (Throwable t) {
            LOGGER.error("Error occurred while notifying span listener on span init: " + spanListener, t);
            if (spanListener.failOnError()) {
              ExceptionUtils.sneakyThrow(t);
            }
          }
        }
      }
    }
  }

  @Override
  public boolean isSampled() {
    return spanContext.isSampled();
  }

  @Override
  public void setSampled(boolean sampled) {
    spanContext.setSampled(sampled);
    // Sampling only spreads upward and only one level, to the direct parent context; unsampling
    // never changes the parent.
    if (sampled && parentSpanContext != null) {
      parentSpanContext.setSampled(true);
    }
  }

  @Override
  public String toString() {
    return "StandardMelravoSpan{" +
        "parentSpanContext=" + parentSpanContext +
        ", spanContext=" + spanContext +
        ", traceId='" + traceId + '\'' +
        ", transactionId='" + transactionId + '\'' +
        ", spanId='" + spanId + '\'' +
        ", spanOrder='" + spanOrder + '\'' +
        ", operationName='" + operationName + '\'' +
        ", serviceName='" + serviceName + '\'' +
        ", className='" + className + '\'' +
        ", domainName='" + domainName + '\'' +
        ", startTimestamp=" + startTimestamp +
        ", finishTimestamp=" + finishTimestamp +
        ", tags=" + tags +
        ", logs=" + logs +
        ", properties=" + properties +
        ", localRoot=" + localRoot +
        ", threadLocalRoot=" + threadLocalRoot +
        ", entryPoint=" + entryPoint +
        ", newTraceEntry=" + newTraceEntry +
        '}';
  }
}
