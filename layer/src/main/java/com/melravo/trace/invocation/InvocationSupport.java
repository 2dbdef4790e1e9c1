package com.melravo.trace.invocation;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.util.ClassUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Invocation Support.
 */
public class InvocationSupport extends BaseInvocationSupport {
	/* 
	 * Indicates if generic trace support is available
	 */
	private static final boolean traceSupportEnabled;
	
	static {
		// This is evaluated once at class initialisation, so the outcome is fixed for the life of
		// the loaded class.
		boolean traceSupportAvailable;
		
		/*
		 * Check if Generic OpenTracing support is available
		 */
		try {
			// Loading by name probes whether the trace classes can be resolved.
			// NoClassDefFoundError is caught alongside ClassNotFoundException because a missing
			// dependency of TraceSupport fails with the error, not the exception.
			ClassUtils.getClassWithException(TraceSupport.class.getName());
			traceSupportAvailable = true;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			traceSupportAvailable = false;
		}
		
		traceSupportEnabled = traceSupportAvailable;
	}
	
	
	/*
	 * Contains a stack of invocation contexts for the current thread
	 */
	private static final ThreadLocal<Stack<InvocationContext>> threadLocalInvocationContext = new ThreadLocal<Stack<InvocationContext>>() {
		@Override
		protected Stack<InvocationContext> initialValue() {
			// Each thread lazily gets its own empty stack on first access.
			return new Stack<>();
		};
	};
	
	/**
	 * Getter for the current invocation context
	 * @return the current invocation context
	 */
	public static InvocationContext getCurrentInvocationContext() {
		// The thread's own stack takes precedence over span baggage. Only when nothing has been
		// pushed on this thread, and the trace classes were found at class load, is the active
		// span asked for the context that start() stored under the same baggage key.
		Stack<InvocationContext> invocationContextStack = threadLocalInvocationContext.get();
		
		// Try to get the invocation context from the current open trace span (if enabled)
		if(invocationContextStack.isEmpty() && traceSupportEnabled) {
			MelravoSpan span = TraceSupport.getTracer().activeSpan();
			if(span != null) {
				// This key must match the one written in start(). A span without that item yields
				// null here, the same as having no context.
				return span.getLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT");
			} else {
				return null;
			}
		} else if(invocationContextStack.isEmpty()) {
			return null;
		} else {
			return invocationContextStack.peek();
		}
	}

	/**
	 * Setter for the current invocation context
	 */
	public static void setCurrentInvocationContext(InvocationContext invocationContext) {
		// Pushing nests contexts, so the newest one shadows the outer ones until it is removed.
		// The stack belongs to the calling thread only, and other threads never see this push.
		threadLocalInvocationContext.get().push(invocationContext);
	}
	
	/**
	 * Remover of the current invocation context
	 */
	public static void removeCurrentInvocationContext() {
		// Each pop must pair with an earlier push on the same thread. Popping an empty
		// java.util.Stack throws EmptyStackException rather than returning null.
		threadLocalInvocationContext.get().pop();
	}
	
	/**
	 * Getter for the current invocation
	 * @return the current invocation
	 */
	public static MutableInvocation getCurrentInvocation() {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.getInvocation();
		} else {
			return null;
		}
	}
	
	/**
	 * Setter of the application resource name tag
	 * @param applicationResourceName the application resource name
	 */
	public static void setApplicationResourceName(String applicationResourceName) {
		// With no current invocation, the name is silently dropped.
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setApplicationResourceName(applicationResourceName);
		}
	}
	
	/**
	 * Getter for a agent tag (available in the current invocation context)
	 * @param key the tag key
	 * @return the agent tag value
	 */
	public static <T> T getAgentTag(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			// The caller's choice of T is not checked here. A mismatched type surfaces as a
			// ClassCastException where the result is assigned.
			return invocationContext.getAgentTag(key);
		}
		
		// With no current context, getters return null and setters and removers do nothing.
		return null;
	}
	
	/**
	 * Getter for the agent tags (available in the current invocation context)
	 * @return the agent tags
	 */
	public static Map<String,Object> getAgentTags() {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.getAgentTags();
		}
		
		return null;
	}
	
	/**
	 * Setter for an agent tag (available in the current invocation context)
	 * @param key the tag key
	 * @param value the tag value
	 */
	public static void setAgentTag(String key, Object value) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.setAgentTag(key, value);
		}
	}
	
	/**
	 * Setter for the agent tags (available in the current invocation context)
	 * @param tags the tags to be added
	 */
	public static void setAgentTags(Map<String,Object> tags) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.setAgentTags(tags);
		}
	}
	
	/**
	 * Remover of an agent tag (available in the current invocation context)
	 * @param key the tag key
	 * @return the removed agent tag (if any)
	 */
	public static <T> T removeAgentTag(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.removeAgentTag(key);
		}
		
		return null;
	}
	
	/**
	 * Remove all agent tags (from the current invocation context)
	 */
	public static void removeAgentTags() {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.removeAgentTags();
		}
	}
	
	/**
	 * Getter for a user tag (available in the current invocation context)
	 * @param key the tag key
	 * @return the user tag value
	 */
	public static <T> T getTag(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.getTag(key);
		}
		
		return null;
	}
	
	/**
	 * Getter for the user tags (available in the current invocation context)
	 * @return the user tags
	 */
	public static Map<String,Object> getTags() {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.getTags();
		}
		
		return null;
	}
	
	/**
	 * Setter for a user tag (available in the current invocation context)
	 * @param key the tag key
	 * @param value the tag value
	 */
	public static void setTag(String key, Object value) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.setTag(key, value);
		}
	}
	
	/**
	 * Setter for a user tag (available in the current invocation context), if the tag is not set yet
	 * @param key the tag key
	 * @param value the tag value
	 * @return the value the tag already had, or null if it was set now
	 */
	public static <T> T setTagIfAbsent(String key, T value) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.setTagIfAbsent(key, value);
		}
		
		return null;
	}
	
	/**
	 * Setter for the user tags (available in the current invocation context)
	 * @param tags the tags to be added
	 */
	public static void setTags(Map<String,Object> tags) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.setTags(tags);
		}
	}
	
	/**
	 * Remover of a user tag (available in the current invocation context)
	 * @param key the tag key
	 * @return the removed user tag (if any)
	 */
	public static <T> T removeTag(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.removeTag(key);
		}
		
		return null;
	}
	
	/**
	 * Remove all user tags (from the current invocation context)
	 */
	public static void removeTags() {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.removeTags();
		}
	}
	
	/**
	 * Getter for the given invocation property
	 * @param key the property key
	 * @return the invocation property, or null if does not exist
	 */
	public static <T> T getProperty(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.getProperty(key);
		}
		
		return null;
	}
	
	/**
	 * Setter for a property of the current invocation context
	 * @param key the property key
	 * @param value the property value
	 */
	public static void putProperty(String key, Object value) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.putProperty(key, value);
		}
	}
	
	/**
	 * Setter for a property of the current invocation context, if the property is not set yet
	 * @param key the property key
	 * @param value the property value
	 * @return the value the property already had, or null if it was set now
	 */
	public static <T> T putPropertyIfAbsent(String key, T value) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.putPropertyIfAbsent(key, value);
		}
		
		return null;
	}
	
	/**
	 * Remove the given property of the current invocation context (if exists)
	 * @param key the property key
	 * @return the property value (if any)
	 */
	public static <T> T removeProperty(String key) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			return invocationContext.removeProperty(key);
		}
		
		return null;
	}
	
	/**
	 * Setter for the incoming links of the current invocation context
	 * @param incomingTraceLink the trace incoming link to be added
	 */
	public static void addIncomingTraceLink(String incomingTraceLink) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.addIncomingTraceLink(incomingTraceLink);
		}
	}
	
	/**
	 * Setter for the outgoing links of the current invocation context
	 * @param outgoingTraceLink the trace outgoing link to be added
	 */
	public static void addOutgoingTraceLink(String  outgoingTraceLink) {
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		if(invocationContext != null) {
			invocationContext.addOutgoingTraceLink(outgoingTraceLink);
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param error the error to be recorded
	 */
	public static void setError(Throwable error) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setError(error);
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param error the error to be recorded
	 * @param errorCode the error code to be recorded
	 */
	public static void setError(Throwable error, int errorCode) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setError(error);
			invocation.setErrorCode(errorCode);
			// The code is kept both as a field and as the "error.code" tag.
			invocation.setTag("error.code", errorCode);
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param errorType the error type to be recorded
	 * @param errorMessage the error message to be recorded
	 */
	public static void setError(Class<? extends Throwable> errorType, String errorMessage) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setErroneous(true);
			// getSimpleName drops the package, so java.lang.IllegalStateException is recorded as
			// "IllegalStateException". errorType must not be null.
			invocation.setErrorType(errorType.getSimpleName());
			// A null message is stored as "" both in the field and in the "error.message" tag.
			invocation.setErrorMessage((errorMessage != null)? errorMessage : "");
			invocation.setTag("error", true);
			invocation.setTag("error.kind", errorType.getSimpleName());
			invocation.setTag("error.message", (errorMessage != null)? errorMessage : "");
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param errorType the error type to be recorded
	 * @param errorMessage the error message to be recorded
	 * @param errorCode the error code to be recorded
	 */
	public static void setError(Class<? extends Throwable> errorType, String errorMessage, int errorCode) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setErroneous(true);
			invocation.setErrorType(errorType.getSimpleName());
			invocation.setErrorMessage((errorMessage != null)? errorMessage : "");
			invocation.setErrorCode(errorCode);
			invocation.setTag("error", true);
			invocation.setTag("error.kind", errorType.getSimpleName());
			invocation.setTag("error.message", (errorMessage != null)? errorMessage : "");
			invocation.setTag("error.code", errorCode);
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param errorType the error type to be recorded
	 * @param errorMessage the error message to be recorded
 	 */
	public static void setError(String errorType, String errorMessage) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setErroneous(true);
			// The type string is stored as given, with no null substitution, unlike the message.
			invocation.setErrorType(errorType);
			invocation.setErrorMessage((errorMessage != null)? errorMessage : "");
			invocation.setTag("error", true);
			invocation.setTag("error.kind", errorType);
			invocation.setTag("error.message", (errorMessage != null)? errorMessage : "");
		}
	}
	
	/**
	 * Setter for the current invocation error
	 * @param errorType the error type to be recorded
	 * @param errorMessage the error message to be recorded
	 * @param errorCode the error code to be recorded
	 */
	public static void setError(String errorType, String errorMessage, int errorCode) {
		MutableInvocation invocation = getCurrentInvocation();
		
		if(invocation != null) {
			invocation.setErroneous(true);
			invocation.setErrorMessage((errorMessage != null)? errorMessage : "");
			invocation.setErrorType(errorType);
			invocation.setErrorCode(errorCode);
			invocation.setTag("error", true);
			invocation.setTag("error.kind", errorType);
			invocation.setTag("error.message", (errorMessage != null)? errorMessage : "");
			invocation.setTag("error.code", errorCode);
		}
	}

	/**
	 * Get aggregated resource duration
	 *
	 * @param resources resources
	 * @return total resource duration
	 */
	public static long getResourcesDuration(Collection<Resource> resources) {
		long totalResourcesDuration = 0;

		// A null collection and an empty one both give 0. For example, durations of 120, 30 and 50
		// sum to 200.
		if(resources != null) {
			totalResourcesDuration = resources
					.stream()
					.mapToLong(Resource::getResourceDuration)
					.reduce(0L, (a, b) -> (a + b));
		}

		return totalResourcesDuration;
	}

	/**
	 * Get resources duration
	 *
	 * @param invocationContext invocation context containing the resources
	 * @return resources total duration
	 */
	public static long getResourcesDuration(InvocationContext invocationContext) {
		// invocationContext must not be null because it is dereferenced directly.
		return getResourcesDuration(invocationContext.getResources());
	}

    /**
     * Start the current invocation context
     * This should be called at the beginning of the invocation under analysis
     * @param span the current span
     * @return the started invocation context
     */
    public static InvocationContext start(MelravoSpan span) {
        return start(span, MonitoringSupport.APPLICATION_PLATFORM, MonitoringSupport.APPLICATION_REGION, null, -1, null, null, null, null);
    }

    /**
     * Start the current invocation context
     * This should be called at the beginning of the invocation under analysis
     * @param span the current span
     * @param applicationPlatform the application platform
     * @param applicationRegion the application region
     * @param applicationResourceName the application resource name (if any)
     * @param startTimestamp the invocation start timestamp (if none is provided, started at: now)
     * @param triggerDomainName the domain name of the trigger attributed to this invocation
     * @param triggerClassName the class name of the trigger attributed to this invocation
     * @param triggerOperationNames the operation names of the trigger attributed to this invocation
     * @param incomingTraceLinks the trace incoming links
     * @return the started invocation context
     */
    public static InvocationContext start(MelravoSpan span, String applicationPlatform, String applicationRegion,
                                          String applicationResourceName, long startTimestamp, String triggerDomainName, String triggerClassName,
                                          Collection<String> triggerOperationNames, Collection<String> incomingTraceLinks) {
        // A value of zero or less, such as the -1 passed by the short overload, means "now" in
        // epoch milliseconds.
        if(startTimestamp <= 0) {
            startTimestamp = System.currentTimeMillis();
        }

        MutableInvocation invocation = (MutableInvocation) builder()
                .withApplicationInfoFrom(span)
                .withApplicationPlatform(applicationPlatform)
                .withApplicationRegion(applicationRegion)
                .withStartTimestamp(startTimestamp)
                .build();

        // When no trace information is injected, fresh random trace and transaction ids are
        // assigned. The two UUIDs are independent, so this invocation is not linked to any other
        // trace.
        boolean traceInfoInjected = injectTraceInformationIfAvailable(invocation);
        if(!traceInfoInjected) {
            invocation.setTraceId(UUID.randomUUID().toString());
            invocation.setTransactionId(UUID.randomUUID().toString());
        }

        // This is set unconditionally, so a null name is stored as null.
        invocation.setApplicationResourceName(applicationResourceName);

        if(triggerDomainName != null) {
            invocation.setTag("trigger.domainName", triggerDomainName);
        }

        if(triggerClassName != null) {
            invocation.setTag("trigger.className", triggerClassName);
        }

        if(triggerOperationNames != null) {
            invocation.setTag("trigger.operationNames", triggerOperationNames);
        }

        if(incomingTraceLinks != null) {
            invocation.setIncomingTraceLinks(incomingTraceLinks);
        } else {
            // Always leaves a non-null collection. Collections.EMPTY_LIST is the shared immutable
            // empty list.
            invocation.setIncomingTraceLinks(Collections.EMPTY_LIST);
        }

        InvocationContext invocationContext = new InvocationContext(invocation);

        // start() never pushes onto the thread stack. The context is reachable only through this
        // span's baggage, or through a later setCurrentInvocationContext. Here span is
        // dereferenced, so it must not be null.
        span.setLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT", invocationContext);

        return invocationContext;
    }

	/**
	 * Finish (and report) the current invocation context.
	 * Finish should be the last action performed by the instrumented code.
	 * @return the finished invocation context
	 */
	public static InvocationContext finish() {
		return finish(-1);
	}

	/**
	 * Finish (and report) the current invocation context.
	 * Finish should be the last action performed by the instrumented code.
	 * @param finishTimestamp the invocation finish timestamp (if none is provided, the current time will be used)
	 * @return the finished invocation context
	 */
	public static InvocationContext finish(long finishTimestamp) {
		return finish(null, finishTimestamp, null, null, null, null, null);
	}
	
	/**
	 * Finish (and report) the current invocation context.
	 * Finish should be the last action performed by the instrumented code.
	 * @param applicationResourceName the application resource name (if any)
	 * @param finishTimestamp the invocation finish timestamp (if none is provided, the current time will be used)
	 * @param triggerDomainName the domain name of the trigger attributed to this invocation
	 * @param triggerClassName the class name of the trigger attributed to this invocation
	 * @param triggerOperationNames the operation names of the trigger attributed to this invocation
	 * @param triggerData the trigger data of the trigger attributed to this invocation
	 * @param incomingTraceLinks the trace incoming links
	 * @return the finished invocation context
	 */
	public static InvocationContext finish(String applicationResourceName, long finishTimestamp, String triggerDomainName,
			String triggerClassName, Collection<String> triggerOperationNames, Object triggerData, Collection<String> incomingTraceLinks) {
		// Complete current invocation & resources
		if(finishTimestamp <= 0) {
			// A value of zero or less, such as the -1 from finish(), means "now" in epoch
			// milliseconds.
			finishTimestamp = System.currentTimeMillis();
		}
		
		InvocationContext invocationContext = getCurrentInvocationContext();
		
		// With no current context, nothing is recorded or reported, and null is returned.
		if(invocationContext != null) {
			MutableInvocation invocation = invocationContext.getInvocation();

			if(applicationResourceName != null) {
				invocation.setApplicationResourceName(applicationResourceName);
			}

			invocation.setFinishTimestamp(finishTimestamp);

			// Non-null trigger values overwrite the ones recorded at start().
			if(triggerDomainName != null) {
				invocation.setTag("trigger.domainName", triggerDomainName);
			}

			if(triggerClassName != null) {
				invocation.setTag("trigger.className", triggerClassName);
			}

			if(triggerOperationNames != null) {
				invocation.setTag("trigger.operationNames", triggerOperationNames);
			}

			if(triggerData != null) {
				invocation.setTag("trigger.data", triggerData);
			}

			// Unlike start(), a null here keeps the links already on the invocation instead of
			// resetting them to empty.
			if(incomingTraceLinks != null) {
				invocation.setIncomingTraceLinks(incomingTraceLinks);
			}
			
			Collection<Resource> resources = invocationContext.getResources();
			// An existing total is kept, so a caller can set "resources.total.duration" before
			// finish to override the computed sum.
			if(invocation.getTag("resources.total.duration") == null) {
                long totalResourcesDuration = getResourcesDuration(resources);
                invocation.setTag("resources.total.duration", totalResourcesDuration);
            }

			invocation.setResources(resources);
			invocation.setOutgoingTraceLinks(invocationContext.getOutgoingTraceLinks());
			// Agent tags become the invocation's tags, and user tags go to the separate user-tag
			// field.
			invocation.setTags(invocationContext.getAgentTags());
			invocation.setUserTags(invocationContext.getTags());

			// Report the invocation
			reportInvocation(invocation);
			// The context is marked reported only after reportInvocation returns. If reporting
			// throws, the flag stays unset.
			invocationContext.setReported();
		}
		
		return invocationContext;
	}
}
