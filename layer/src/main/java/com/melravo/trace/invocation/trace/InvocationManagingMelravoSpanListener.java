package com.melravo.trace.invocation.trace;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;
import com.melravo.trace.invocation.InvocationContext;
import com.melravo.trace.invocation.InvocationSupport;
import com.melravo.trace.invocation.model.MutableInvocation;

import java.util.Arrays;
import java.util.Collection;

/**
 * MelravoSpanListener implementation that manages the lifecycles of invocations of entry point spans.
 */
public class InvocationManagingMelravoSpanListener implements MelravoSpanListener {

  @Override
  public int order() {
    // No listener can declare a lower order than this one.
    return Integer.MIN_VALUE;
  }

  // Determines if the provided span should be enlisted to an invocation or not.
  private boolean shouldSkipSpan(MelravoSpan span) {
    // An absent or non-Boolean property counts as false, so only an explicit TRUE skips the span.
    return Boolean.TRUE.equals(span.getProperty("MELRAVO::WAS_NOT_RECORDED"));
  }

  // Determines if the provided span should be had its own invocation or not.
  private boolean shouldHasItsOwnInvocation(MelravoSpan span) {
    // An entry point gets its own invocation unless it is explicitly marked as manually managed.
    return span.isEntryPoint() && !(Boolean.TRUE.equals(span.getProperty("MELRAVO::INVOCATION_IS_MANUAL_MANAGED")));
  }

  /**
   * Automatically starts a new invocation with the data of a started span, if it should has an invocation of its own.
   *
   * @param span The span to starts the automated invocation with.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void onSpanStarted(MelravoSpan span) {
    if (shouldSkipSpan(span)) {
      return;
    }

    InvocationContext invocationContext = null;

    if (shouldHasItsOwnInvocation(span)) {
      // Captured before start so that it can act as the parent context for trigger inheritance
      // below.
      InvocationContext currentInvocationContext = InvocationSupport.getCurrentInvocationContext();

      invocationContext = InvocationSupport.start(
        span,
        MonitoringSupport.APPLICATION_PLATFORM,
        MonitoringSupport.APPLICATION_REGION,
        null,
        span.getStartTimestamp(),
        (String) span.getTag("trigger.domainName"),
        (String) span.getTag("trigger.className"),
        (Collection<String>) span.getTag("trigger.operationNames"),
        (Collection<String>) span.getTag("trace.links.incoming")
      );

      // Marks the span so that onSpanFinished finishes only invocations started here, not manually
      // managed ones.
      span.putProperty("MELRAVO::INVOCATION_IS_AUTO_MANAGED", true);
      // Stored on the span so that later callbacks find this context even when the current one has
      // changed.
      span.setLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT", invocationContext);

      MutableInvocation invocation = invocationContext.getInvocation();
      setInvocationTraceFromLocalRootSpan(invocation, span);
      // Triggers are taken from the span and the parent invocation only when the span continues an
      // existing trace.
      if (!span.isNewTraceEntry()) {
        checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
        setTriggersFromParentInvocation(currentInvocationContext, invocationContext);
      }
    }
  }

  @Override
  public void onSpanInitialized(MelravoSpan span) {
    if (shouldSkipSpan(span)) {
      return;
    }

    InvocationContext invocationContext = null;

    if (shouldHasItsOwnInvocation(span)) {
      invocationContext = span.getLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT");
      if (invocationContext == null) {
        // Falls back to the current context when this span did not start an invocation itself.
        invocationContext = InvocationSupport.getCurrentInvocationContext();
      }
    }

    if (invocationContext != null) {
      MutableInvocation invocation = invocationContext.getInvocation();
      checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
    }
  }

  /**
   * Injects the provided span into the associated invocation and automatically finishes the invocation if it is auto managed.
   *
   * @param span The span to be injected into the associated invocation and finish it if it is auto managed.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void onSpanFinished(MelravoSpan span) {
    if (shouldSkipSpan(span)) {
      return;
    }

    InvocationContext invocationContext = span.getLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT");
    if (invocationContext == null) {
      invocationContext = InvocationSupport.getCurrentInvocationContext();
    }

    if (invocationContext != null) {
      MutableInvocation invocation = invocationContext.getInvocation();
      // Overwritten on every finish, with null when the span has no incoming links tag.
      invocation.setIncomingTraceLinks((Collection<String>) span.getTag("trace.links.incoming"));
      // Must run before the SPAN_IS_TRIGGER check below, because it may set that property on this
      // span.
      checkAndSetInvocationTriggerFromLocalRootSpan(invocation, span);
    }

    boolean injectedIntoInvocation = false;

    // A span that supplied the invocation's trigger is not added to the invocation's spans.
    if (invocationContext != null && !Boolean.TRUE.equals(span.getProperty("MELRAVO::SPAN_IS_TRIGGER"))) {
      invocationContext.onSpan(span);
      injectedIntoInvocation = true;
    }

    boolean finished = false;

    // Finishes only invocations that onSpanStarted began automatically for this same span.
    if (shouldHasItsOwnInvocation(span) && Boolean.TRUE.equals(span.getProperty("MELRAVO::INVOCATION_IS_AUTO_MANAGED"))) {
      InvocationSupport.finish(
        null,
        span.getFinishTimestamp(),
        (String) span.getTag("trigger.domainName"),
        (String) span.getTag("trigger.className"),
        (Collection<String>) span.getTag("trigger.operationNames"),
        span.getTag("trigger.data"),
        (Collection<String>) span.getTag("trace.links.incoming")
      );

      finished = true;
    }

    if (invocationContext != null && invocationContext.isReported() && !finished && injectedIntoInvocation && span.isThreadLocalRoot()) {
      // This handles the case where the invocation is not auto managed (therefore not finished above)
      // and is reported before this thread local root is finished.
      // In this case, the invocation that is already reported needs to be reported again to reflect
      // the data(spans) of this thread local root that arrived after the reporting.
      refinish(invocationContext);
    }

    // Every span that is not skipped is reported, whether or not it belongs to an invocation.
    TraceSupport.reportSpan(span);
  }

  // Sets the invocation triggers for the current invocation context from the parent one, if an invocation was already started before this invocation.
  private void setTriggersFromParentInvocation(
    InvocationContext parentInvocationContext,
    InvocationContext currentInvocationContext
  ) {
    // The trigger given at start is held by the invocation's own tags.
    MutableInvocation currentInvocation = currentInvocationContext.getInvocation();
    String triggerDomainName = currentInvocation.getTag("trigger.domainName");
    String triggerClassName = currentInvocation.getTag("trigger.className");
    Collection<String> triggerOperationNames= currentInvocation.getTag("trigger.operationNames");
    // The current trigger counts only when all three parts are present. Otherwise the parent's are
    // used.
    boolean hasTrigger = (triggerDomainName != null && triggerClassName != null && triggerOperationNames != null);

    if (parentInvocationContext != null && !hasTrigger) {
      MutableInvocation parentInvocation = parentInvocationContext.getInvocation();
      currentInvocationContext.setAgentTag("trigger.domainName", parentInvocation.getApplicationDomainName());
      currentInvocationContext.setAgentTag("trigger.className", parentInvocation.getApplicationClassName());
      // The parent's application name becomes a one-element operation name list.
      currentInvocationContext.setAgentTag("trigger.operationNames", Arrays.asList(parentInvocation.getApplicationName()));
    }
  }

  // Sets the trace, transaction and span IDs of the provided invocation from those of the provided span.
  private void setInvocationTraceFromLocalRootSpan(MutableInvocation invocation, MelravoSpan span) {
    invocation.setTraceId(span.getTraceId());
    invocation.setTransactionId(span.getTransactionId());
    invocation.setSpanId(span.getId());
  }

  // Checks and sets the invocation trigger from the provided span if the invocation triggers are empty.
  private void checkAndSetInvocationTriggerFromLocalRootSpan(MutableInvocation invocation, MelravoSpan span) {
    String invocationTriggerClassName = invocation.getTag("trigger.className");
    Collection<String> invocationTriggerOperationNames = invocation.getTag("trigger.operationNames");
    // The domain name is not checked here, so an invocation holding only a domain name still takes
    // the span's trigger.
    boolean invocationHasNoTrigger = (invocationTriggerClassName == null && invocationTriggerOperationNames == null);

    String spanTriggerDomainName = span.getTag("trigger.domainName");
    String spanTriggerClassName = span.getTag("trigger.className");
    Collection<String> spanTriggerOperationNames = span.getTag("trigger.operationNames");
    // The span must carry all three trigger parts for any of them to be copied.
    boolean spanHasTrigger = (spanTriggerDomainName != null && spanTriggerClassName != null && spanTriggerOperationNames != null);

    if (invocationHasNoTrigger && spanHasTrigger) {
      invocation.setTag("trigger.domainName", spanTriggerDomainName);
      invocation.setTag("trigger.className", spanTriggerClassName);
      invocation.setTag("trigger.operationNames", spanTriggerOperationNames);
      Object spanTriggerData = span.getTag("trigger.data");
      // Trigger data is optional, so an existing value is kept when the span has none.
      if (spanTriggerData != null) {
        invocation.setTag("trigger.data", spanTriggerData);
      }
      // Read by onSpanFinished to keep this span out of the invocation's spans.
      span.putProperty("MELRAVO::SPAN_IS_TRIGGER", true);
    }
  }

  // Reports the invocation associated with the specified invocation context again with the current resources, tags and links.
  // This is needed when the associated invocation is already reported though spans of this thread local root arrived after the reporting.
  private void refinish(InvocationContext invocationContext) {
    MutableInvocation invocation = invocationContext.getInvocation();
    // Copies the context's current state onto the invocation so the repeated report includes the
    // late spans' data.
    invocation.setResources(invocationContext.getResources());
    invocation.setOutgoingTraceLinks(invocationContext.getOutgoingTraceLinks());
    invocation.setTags(invocationContext.getAgentTags());
    invocation.setUserTags(invocationContext.getTags());

    InvocationSupport.reportInvocation(invocation);
  }
}
