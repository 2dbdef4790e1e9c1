/*
 * Collects span settings through chained calls, then creates a StandardMelravoSpan in start(),
 * which build(), startManual() and startActive() all call. Unless asRoot() was called, the
 * tracer's active span serves as the implicit parent. createSpan() takes each id, the application
 * info and the service name from an explicit setting first, then from the parent, and otherwise
 * from a fresh id or the global application info. start() then hands the span to the tracer's
 * recorder unless recording is off, runs the parent's child-span callbacks and notifies the
 * tracer's span listeners. All builder fields are plain, unsynchronized state.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.impl.BaseStandardApplicationAwareMonitoringDataBuilder;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.id.IdProvider;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanCallback;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoSpanListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class StandardMelravoSpanBuilder extends BaseStandardApplicationAwareMonitoringDataBuilder<MelravoSpan, MelravoSpanBuilder> implements MelravoSpanBuilder
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MelravoSpanBuilder.class);

	private final MelravoTracer tracer;
	private final String operationName;
	
	/**
	 * Counter supplied by the caller. Each span built without withSpanOrder() takes its next value
	 * as its order, so spans from builders that share the counter get increasing orders.
	 */
	private final AtomicLong spanCounter;

	/**
	 * Empty strings rather than null reach the span when withDomainName or withClassName is never
	 * called.
	 */
	private String domainName = "";
	private String className = "";
	/**
	 * Stays null unless StringUtils.hasValue accepts the given name. While it is null,
	 * getServiceName falls back to the parent span or to the global application name.
	 */
	private String serviceName;
	private String traceId;
	private String transactionId;
	private String spanId;
	
	/**
	 * Boxed so that null can mean unset; in that case the order comes from spanCounter.
	 */
	private Long spanOrder = null;
	private MelravoSpanContext parentSpanContext;
	/**
	 * Set by asRoot(). It makes getParentSpan ignore the active span, which also makes the new
	 * span a local root and a thread-local root.
	 */
	private boolean becomeRoot = false;
	/**
	 * This flag only stops the active span from becoming the parent context. The active span is
	 * still used for application info, service name, root detection and child callbacks.
	 */
	private boolean ignoreActiveSpan;
	/**
	 * Besides dontRecord(), createSpan sets this to true when the inherited parent carries
	 * MELRAVO::STOP_RECORDING.
	 */
	private boolean dontRecord;
	/**
	 * Held in milliseconds; zero means System.currentTimeMillis() is taken when the span is
	 * created.
	 */
	private long startTimestamp;
	
	/**
	 * Created lazily on the first tag, so a span without tags never gets setTags called.
	 */
	private Map<String,Object> tags;
	private Map<String,Object> properties;
	
	/**
	 * entryPoint gives the span a fresh transaction id and ignores the parent's application info
	 * and service name. newTraceEntry additionally forces a fresh trace id.
	 */
	private boolean entryPoint;
	private boolean newTraceEntry;

	public StandardMelravoSpanBuilder(MelravoTracer tracer, String operationName, AtomicLong spanCounter)
	{
		this.tracer = tracer;
		this.operationName = operationName;
		this.spanCounter = spanCounter;
	}

	@Override
	public MelravoSpanBuilder withDomainName(String domainName)
	{
		this.domainName = domainName;
		return this;
	}

	@Override
	public MelravoSpanBuilder withClassName(String className)
	{
		this.className = className;
		return this;
	}

	@Override
	public MelravoSpanBuilder withServiceName(String serviceName)
	{
		if (StringUtils.hasValue(serviceName))
			this.serviceName = serviceName;
		return this;
	}

	@Override
	public MelravoSpanBuilder withTraceId(String traceId)
	{
		this.traceId = traceId;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withSpanId(String spanId)
	{
		this.spanId = spanId;
		return this;
	}

	@Override
	public MelravoSpanBuilder withSpanOrder(long spanOrder)
	{
		this.spanOrder = spanOrder;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder asChildOf(MelravoSpanContext parent)
	{
		this.parentSpanContext = parent;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder asChildOf(MelravoSpan parent)
	{
		// Only the parent's context is kept; a null parent throws NullPointerException here.
		this.parentSpanContext = parent.context();
		return this;
	}

	@Override
	public MelravoSpanBuilder asRoot()
	{
		this.becomeRoot = true;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder addReference(String referenceType, MelravoSpanContext referencedContext)
	{
		throw new UnsupportedOperationException("'addReference' is supported yet");
	}

	@Override
	public StandardMelravoSpanBuilder ignoreActiveSpan()
	{
		this.ignoreActiveSpan = true;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder dontRecord()
	{
		this.dontRecord = true;
		return this;
	}
	
	@Override
	public MelravoSpanBuilder entryPoint(boolean newTraceEntry)
	{
		this.entryPoint = true;
		this.newTraceEntry = newTraceEntry;
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withTag(String key, String value)
	{
		// Null values are skipped, so a null never overwrites an earlier tag under the same key.
		if (value == null) return this;
		if (tags == null) tags = new HashMap<>();
		tags.put(key, value);
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withTag(String key, boolean value)
	{
		// A primitive boolean cannot be null, so there is no null check; the value is stored
		// boxed.
		if (tags == null) tags = new HashMap<>();
		tags.put(key, value);
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withTag(String key, Number value)
	{
		if (value == null) return this;
		if (tags == null) tags = new HashMap<>();
		tags.put(key, value);
		return this;
	}
	
	@Override
	public StandardMelravoSpanBuilder withTag(String key, Object value)
	{
		if (value == null) return this;
		if (tags == null) tags = new HashMap<>();
		tags.put(key, value);
		return this;
	}
	
	@Override
	public StandardMelravoSpanBuilder withProperty(String key, Object value)
	{
		if (value == null) return this;
		if (properties == null) properties = new HashMap<>();
		properties.put(key, value);
		return this;
	}

	@Override
	public StandardMelravoSpanBuilder withStartTimestamp(long microseconds)
	{
		// Integer division truncates to milliseconds, e.g. 1,700,000,123,456 µs becomes
		// 1,700,000,123 ms. Any value under 1000 µs becomes 0 and so falls back to the current
		// time.
		startTimestamp = microseconds / 1000L;
		return this;
	}

	@Override
	public MelravoSpan build()
	{
		return start();
	}

	@Override
	public MelravoScope startActive(boolean finishSpanOnClose)
	{
		MelravoSpan span = start();
		// Starting before activation means that the active span seen inside start() is still the
		// previous one, which becomes the parent. Listeners also see the span before it is
		// activated.
		return tracer.scopeManager().activate(span, finishSpanOnClose);
	}
	
	@Override
	@Deprecated
	public MelravoSpan startManual()
	{
		return start();
	}

	private MelravoSpan getParentSpan()
	{
		// Returns the tracer's active span, possibly null, unless asRoot() was called.
		if (becomeRoot) return null;
		return tracer.activeSpan();
	}

	@Override
	public MelravoSpan start()
	{
		MelravoSpan parentSpan = getParentSpan();
		
		// createSpan must run before the dontRecord check below, because it may set dontRecord
		// from the parent's stop-recording flag.
		MelravoSpan span = createSpan();
				
		// Add to recorder
		if (!dontRecord)
			tracer.spanRecorder().add(span);
		else
			span.putProperty("MELRAVO::WAS_NOT_RECORDED", true);
		
		// Notify span callback if we have a parent span
		if (parentSpan != null)
		{
			// The callbacks run outside any try/catch. An exception from one callback propagates
			// and skips the remaining callbacks and all listeners.
			List<MelravoSpanCallback> spanCallbacks = parentSpan.getProperty("MELRAVO::SPAN_CALLBACKS");
			if (spanCallbacks != null)
			{
				for (MelravoSpanCallback spanCallback : spanCallbacks)
					spanCallback.onChildSpanStarted(span);
			}
		}
		
		Collection<MelravoSpanListener> spanListeners = tracer.getSpanListeners();
		if (spanListeners != null)
		{
			for (MelravoSpanListener spanListener : spanListeners)
			{
				// Each listener error is logged. The error is passed to ExceptionUtils.sneakyThrow
				// only when that listener's failOnError() is true; otherwise notification moves on
				// to the next listener.
				try
				{
					spanListener.onSpanStarted(span);
				}
				catch (Throwable t)
				{
					LOGGER.error("Error occurred while notifying span listener on span start: " + spanListener, t);
					if (spanListener.failOnError()) ExceptionUtils.sneakyThrow(t);
				}
			}
		}
		
		return span;
	}
	
	private ApplicationInfo getApplicationInfo(MelravoSpan parentSpan)
	{
		// Build app
		ApplicationInfo app;
		// Priority: the base builder's applicationInfo, then a copy of the parent's application
		// fields unless this is an entry point, then the global MonitoringSupport info.
		if (applicationInfo != null)
			app = applicationInfo;
		else if (parentSpan != null && !entryPoint)
			app = new ApplicationInfo(parentSpan.getApplicationId(), parentSpan.getApplicationInstanceId(), parentSpan.getApplicationDomainName(), parentSpan.getApplicationClassName(),
					parentSpan.getApplicationName(), parentSpan.getApplicationVersion(), parentSpan.getApplicationStage(), parentSpan.getApplicationRuntime(), parentSpan.getApplicationRuntimeVersion(),
					parentSpan.getApplicationTags());
		else
			app = MonitoringSupport.getApplicationInfo();
		return app;
	}
	
	private String getServiceName(MelravoSpan parentSpan)
	{
		if (serviceName != null)
			return serviceName;
		else if (parentSpan != null && !entryPoint)
			return parentSpan.getServiceName();
		else
			return MonitoringSupport.getApplicationInfo().getApplicationName();
	}

	private StandardMelravoSpan createSpan()
	{
		// The thread id is compared with the parent's. A child started on a different thread than
		// its parent is a thread-local root even though it is not a local root.
		long threadId = Thread.currentThread().getId();
		MelravoSpan parentSpan = getParentSpan();
		boolean localRoot = parentSpan == null;
		boolean threadLocalRoot;
		if (parentSpan == null)
			threadLocalRoot = true;
		else
			threadLocalRoot = threadId != parentSpan.getThreadId();
		
		boolean stopRecording = false;
		
		// Determine parent span context
		MelravoSpanContext parentSpanContext = this.parentSpanContext;
		// An explicit asChildOf context wins. The active span's context, and its stop-recording
		// flag, are inherited only when no context was given and ignoreActiveSpan is off.
		if (parentSpanContext == null && !ignoreActiveSpan && parentSpan != null)
		{
			if (Boolean.TRUE.equals(parentSpan.getProperty("MELRAVO::STOP_RECORDING")))
			{
				dontRecord = true;
				stopRecording = true;
			}
			
			parentSpanContext = parentSpan.context();
		}

		// Build ids
		String traceId = this.traceId;
		if (traceId == null)
		{
			// Order: explicit id, then a fresh id for a new-trace entry point, then the parent's
			// trace id, then a fresh id when there is no parent context. An entry point with
			// newTraceEntry false keeps the parent's trace.
			if (entryPoint && newTraceEntry)
				traceId = IdProvider.generateTraceId();
			else if (parentSpanContext != null)
				traceId = parentSpanContext.getTraceId();
			else
				traceId = IdProvider.generateTraceId();
		}
		
		String transactionId = this.transactionId;
		if (transactionId == null)
		{
			// Every entry point starts a new transaction, even inside an inherited trace.
			if (entryPoint)
				transactionId = IdProvider.generateTransactionId();
            else if (parentSpanContext != null)
                transactionId = parentSpanContext.getTransactionId();
            else
                transactionId = IdProvider.generateTransactionId();
		}
		
		String spanId = this.spanId;
		if (spanId == null) spanId = IdProvider.generateSpanId();
		
		// In the constructor call below, spanId is passed twice and the start time defaults to now
		// when it is zero. spanCounter is incremented only when no explicit order was set, so
		// explicit orders consume no counter values.
		ApplicationInfo applicationInfo = getApplicationInfo(parentSpan);
		
		// Build span
		StandardMelravoSpan span = new StandardMelravoSpan(spanId, applicationInfo, tracer, parentSpanContext, traceId, transactionId, spanId, threadId, operationName,
				startTimestamp != 0L ? startTimestamp : System.currentTimeMillis(), spanOrder != null ? spanOrder : spanCounter.incrementAndGet(), localRoot, threadLocalRoot, entryPoint,
			    newTraceEntry);
		
		span.setServiceName(getServiceName(parentSpan));
		
		span.setClassName(className);
		span.setDomainName(domainName);
		
		if (tags != null) span.setTags(tags);
		if (properties != null) span.setProperties(properties);
		
		// Re-marking the child carries the stop-recording flag on to its own children, since
		// createSpan reads the flag from the parent span.
		if (stopRecording)
			span.putProperty("MELRAVO::STOP_RECORDING", true);

		return span;
	}
}
