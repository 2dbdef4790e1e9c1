/*
 * Traces each call to Spring Security's FilterChainProxy.doFilter as one span. The entry advice
 * works only on HTTP requests and responses and asks SpringWebAdviceHelper for a scope. It then
 * wraps the request so the matched handler pattern can name the span, passes request and response
 * through the helper's wrapping methods, and substitutes the results as the arguments the rest of
 * the filter chain receives. The exit advice gets the entry's scope and finishes it with any
 * exception the chain threw. Instrumentation applies only when the Spring integration is enabled
 * and the servlet and FilterChainProxy classes are visible.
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

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.springframework.security.web.FilterChainProxy;

public class SpringFilterChainProxyAdviceInstrumenter extends AbstractAdviceInstrumenter {

  @Override
  public boolean isEnabled() {
    return SpringWebHelper.isEnabled();
  }

  @Override
  protected ElementMatcher<? super TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.security.web.FilterChainProxy");
  }

  @Override
  protected Collection<String> helperClassNames() {
    // The same helper classes as the DispatcherServlet instrumentation lists, since both advices
    // use the same wrapping path.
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
        "javax.servlet.ServletRequest",
        "javax.servlet.ServletResponse",
        "org.springframework.security.web.FilterChainProxy");
  }

  @Override
  protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();
    // Unlike the MockFilterChain matcher, no exact parameter count is required; only the first two
    // parameter types are checked.
    transformers.put(
        ElementMatchers.isMethod()
            .and(ElementMatchers.isPublic())
            .and(ElementMatchers.named("doFilter"))
            .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
            .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
        SpringFilterChainProxyAdviceInstrumenter.class.getName() + "$FilterChainProxyDoFilterAdvice");
    return transformers;
  }

  public static class FilterChainProxyDoFilterAdvice {

    /**
     * Exceptions from this advice are suppressed, so doFilter proceeds as if uninstrumented.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static MelravoScope enter(
        @Advice.This FilterChainProxy filterChainProxy,
        @Advice.Argument(value = 0, readOnly = false) ServletRequest request,
        @Advice.Argument(value = 1, readOnly = false) ServletResponse response) {
      ServletRequest currentRequest = request;
      // A request or response that is not an HTTP type leaves the call untraced, and exit receives
      // null.
      if (!(currentRequest instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
        return null;
      }

      MelravoTracer tracer = TraceSupport.getTracer();
      MelravoScope scope =
          SpringWebAdviceHelper.createAndStartSpan(
              tracer, filterChainProxy, (HttpServletRequest) currentRequest, (HttpServletResponse) response);
      // When the helper starts no span, the original arguments are kept.
      if (scope == null) {
        return null;
      }
      // An existing pattern wrapper is reused rather than wrapped again.
      if (!(currentRequest instanceof PatternMatchAwareHttpServletRequestWrapper)
          && currentRequest instanceof HttpServletRequest) {
        currentRequest =
            new PatternMatchAwareHttpServletRequestWrapper(
                (HttpServletRequest) currentRequest,
                (HttpServletResponse) response,
                scope); // layer of indirection
      }
      // The arguments are writable, so assigning them here hands the wrappers down the chain.
      request = SpringWebAdviceHelper.checkAndWrapRequest((HttpServletRequest) currentRequest, scope);
      response = SpringWebAdviceHelper.checkAndWrapResponse((HttpServletResponse) response, scope);
      return scope;
    }

    /**
     * Runs on normal return and on any throwable, so spans of failing requests are finished and
     * tagged with the error.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void exit(
        @Advice.Enter MelravoScope scope, @Advice.Thrown Throwable error) {
      // Null means entry skipped the request.
      if (scope == null) {
        return;
      }
      SpringWebAdviceHelper.finishScope(scope, error);
    }
  }
}
