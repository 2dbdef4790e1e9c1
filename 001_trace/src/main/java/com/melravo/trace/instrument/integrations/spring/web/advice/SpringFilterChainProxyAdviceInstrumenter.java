/*
 * Registers advice on the public doFilter of Spring Security's FilterChainProxy, in class loaders
 * that can see the servlet and FilterChainProxy classes. On entry, the advice starts a span
 * through SpringWebAdviceHelper, wraps the request in PatternMatchAwareHttpServletRequestWrapper,
 * and substitutes it for the original argument. On exit, the scope returned from entry is finished
 * with any exception doFilter threw. Non-HTTP requests and calls where the helper gives no scope
 * pass through untraced.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.instrument.core.advice.AbstractAdviceInstrumenter;
import com.melravo.trace.instrument.core.advice.matcher.ClassLoaderMatchers;
import com.melravo.trace.instrument.integrations.spring.web.SpringWebHelper;
import com.melravo.trace.thirdparty.net.bytebuddy.asm.Advice;
import com.melravo.trace.thirdparty.net.bytebuddy.description.method.MethodDescription;
import com.melravo.trace.thirdparty.net.bytebuddy.description.type.TypeDescription;
import com.melravo.trace.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import com.melravo.trace.thirdparty.net.bytebuddy.matcher.ElementMatchers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
    // Fully qualified names as strings, so renaming or moving either helper class must be mirrored
    // here.
    return Arrays.asList("com.melravo.trace.instrument.integrations.spring.web.advice.SpringWebAdviceHelper",
        "com.melravo.trace.instrument.integrations.spring.web.advice.PatternMatchAwareHttpServletRequestWrapper");
  }

  @Override
  protected ElementMatcher<ClassLoader> classLoaderMatcher() {
    // Classes that lack any of these three are not instrumented.
    return ClassLoaderMatchers.hasClassesNamed(
        "javax.servlet.ServletRequest", "javax.servlet.ServletResponse", "org.springframework.security.web.FilterChainProxy");
  }

  @Override
  protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();

    // The advice is referenced by binary name with "$" for the nested class, so renaming
    // FilterChainProxyDoFilterAdvice requires changing this string.
    transformers.put(ElementMatchers.isMethod().and(ElementMatchers.isPublic())
            .and(ElementMatchers.named("doFilter"))
            .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
            .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
        SpringFilterChainProxyAdviceInstrumenter.class.getName() + "$FilterChainProxyDoFilterAdvice");
    return transformers;
  }

  public static class FilterChainProxyDoFilterAdvice {

    /**
     * suppress = Throwable means an exception thrown here is swallowed. doFilter still runs, and
     * the returned scope is then null.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static MelravoScope enter(@Advice.This FilterChainProxy filterChainProxy,
                            @Advice.Argument(value = 0, readOnly = false) ServletRequest request,
                            @Advice.Argument(value = 1, readOnly = false) ServletResponse response) {


      // Returning null makes exit skip all work for non-HTTP traffic.
      if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
        return null;
      }

      MelravoTracer tracer = TraceSupport.getTracer();

      MelravoScope scope =
          SpringWebAdviceHelper.createAndStartSpan(
              tracer, filterChainProxy, (HttpServletRequest) request, (HttpServletResponse) response);
      if (scope == null) {
        return null;
      }

      // Wrapping only when the request is not already a wrapper keeps nested doFilter calls from
      // stacking wrappers.
      if (!(request instanceof PatternMatchAwareHttpServletRequestWrapper) && request instanceof HttpServletRequest) {
        request = new PatternMatchAwareHttpServletRequestWrapper((HttpServletRequest)request, (HttpServletResponse) response, scope);
      }

      // Receives the possibly wrapped request, so the check sees the substituted object.
      SpringWebAdviceHelper.checkAndWrapRequest((HttpServletRequest) request, scope);
      SpringWebAdviceHelper.checkAndWrapResponse((HttpServletResponse) response, scope);
      return scope;
    }

    /**
     * onThrowable makes this run even when doFilter throws. In that case error carries the
     * exception, and otherwise it is null.
     */
    @Advice.OnMethodExit(suppress = Throwable.class, onThrowable = Throwable.class)
    public static void exit(@Advice.Enter MelravoScope scope, @Advice.Thrown Throwable error) {
      // Null when enter bailed out early or its exception was suppressed.
      if (scope == null) {
        return;
      }

      SpringWebAdviceHelper.finishScope(scope, error);
    }
  }
}
