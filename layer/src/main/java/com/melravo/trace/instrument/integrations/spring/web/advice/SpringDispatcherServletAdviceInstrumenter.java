/*
 * Traces each DispatcherServlet.doDispatch call as one span. The entry advice asks
 * SpringWebAdviceHelper to start a scope. If one is returned, it wraps the request so the matched
 * handler pattern can name the span, passes request and response through the helper's wrapping
 * methods, and the results replace the method's arguments. The scope returned by entry goes to the
 * exit advice, which finishes it with any exception doDispatch threw. Instrumentation applies only
 * when the Spring integration is enabled and the servlet request, servlet response and
 * DispatcherServlet classes are all visible.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.instrument.core.advice.AbstractAdviceInstrumenter;
import com.melravo.trace.instrument.core.advice.matcher.ClassLoaderMatchers;
import com.melravo.trace.instrument.integrations.spring.web.SpringWebHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.springframework.web.servlet.DispatcherServlet;

public class SpringDispatcherServletAdviceInstrumenter extends AbstractAdviceInstrumenter {

  @Override
  public boolean isEnabled() {
    return SpringWebHelper.isEnabled();
  }

  @Override
  protected ElementMatcher<? super TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.web.servlet.DispatcherServlet");
  }

  @Override
  protected Collection<String> helperClassNames() {
    // Nested classes are listed by binary name with $ because each is compiled to its own class.
    return Arrays.asList(
        "com.melravo.trace.instrument.integrations.spring.web.advice.SpringWebAdviceHelper",
        "com.melravo.trace.instrument.integrations.spring.web.advice.CapturingHttpServletRequest",
        "com.melravo.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse",
        "com.melravo.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse$ResponseServletOutputStream",
        "com.melravo.trace.instrument.integrations.spring.web.advice.CapturingHttpServletResponse$ResponsePrintWriter",
        "com.melravo.trace.instrument.integrations.spring.web.advice.PatternMatchAwareHttpServletRequestWrapper");
  }

  @Override
  protected ElementMatcher<ClassLoader> classLoaderMatcher() {
    return ClassLoaderMatchers.hasClassesNamed(
        "javax.servlet.http.HttpServletRequest",
        "javax.servlet.http.HttpServletResponse",
        "org.springframework.web.servlet.DispatcherServlet");
  }

  @Override
  protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();
    // Only the first two parameter types are checked, not the parameter count.
    transformers.put(
        ElementMatchers.isMethod()
            .and(ElementMatchers.isProtected())
            .and(ElementMatchers.named("doDispatch"))
            .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.http.HttpServletRequest")))
            .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.http.HttpServletResponse"))),
        SpringDispatcherServletAdviceInstrumenter.class.getName() + "$DispatcherServletDoDispatchAdvice");
    return transformers;
  }

  public static class DispatcherServletDoDispatchAdvice {

    /**
     * suppress = Throwable.class drops any exception from this advice so doDispatch still runs.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static MelravoScope enter(
        @Advice.This DispatcherServlet dispatcherServlet,
        @Advice.Argument(value = 0, readOnly = false) HttpServletRequest request,
        @Advice.Argument(value = 1, readOnly = false) HttpServletResponse response) {
      HttpServletRequest currentRequest = request;
      MelravoTracer tracer = TraceSupport.getTracer();
      MelravoScope scope =
          SpringWebAdviceHelper.createAndStartSpan(tracer, dispatcherServlet, currentRequest, response);
      // Without a scope the arguments stay as passed and exit receives null.
      if (scope == null) {
        return null;
      }
      // A request that already carries the pattern wrapper is not wrapped again.
      if (!(currentRequest instanceof PatternMatchAwareHttpServletRequestWrapper)) {
        currentRequest =
            new PatternMatchAwareHttpServletRequestWrapper(
                currentRequest, response, scope); // layer of indirection
      }
      // The arguments are writable, so assigning them here makes doDispatch read and write through
      // the wrappers.
      request = SpringWebAdviceHelper.checkAndWrapRequest(currentRequest, scope);
      response = SpringWebAdviceHelper.checkAndWrapResponse(response, scope);
      return scope;
    }

    /**
     * onThrowable = Throwable.class makes this run when doDispatch throws too, so spans of failing
     * requests are finished and tagged with the error.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void exit(
        @Advice.Enter MelravoScope scope, @Advice.Thrown Throwable error) {
      // Null means entry started no span, so there is nothing to finish.
      if (scope == null) {
        return;
      }
      SpringWebAdviceHelper.finishScope(scope, error);
    }
  }
}
