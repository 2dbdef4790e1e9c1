/*
 * Registers enter-only advice on MockFilterChain.doFilter(ServletRequest, ServletResponse). The
 * advice starts no span of its own. It takes the scope SpringMockMvcAdviceHelper reports as
 * current and relabels that span from the mock request's URI and method, using
 * SpringHttpClientAdviceHelper's updateSpan through SpringMockMvcAdviceHelper. When no scope is
 * current, the call passes through unchanged.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.instrument.core.advice.AbstractAdviceInstrumenter;
import com.melravo.trace.instrument.core.advice.matcher.ClassLoaderMatchers;
import com.melravo.trace.instrument.integrations.spring.web.SpringWebHelper;
import com.melravo.trace.thirdparty.net.bytebuddy.asm.Advice;
import com.melravo.trace.thirdparty.net.bytebuddy.description.method.MethodDescription;
import com.melravo.trace.thirdparty.net.bytebuddy.description.type.TypeDescription;
import com.melravo.trace.thirdparty.net.bytebuddy.matcher.ElementMatcher;
import com.melravo.trace.thirdparty.net.bytebuddy.matcher.ElementMatchers;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;

public class SpringMockFilterChainAdviceInstrumenter extends AbstractAdviceInstrumenter {


  @Override
  public boolean isEnabled() {
    return SpringWebHelper.isEnabled();
  }

  @Override
  protected ElementMatcher<? super TypeDescription> typeMatcher() {
    return ElementMatchers.named("org.springframework.mock.web.MockFilterChain");
  }

  @Override
  protected Collection<String> helperClassNames() {
    // Both helpers are named as strings, so a rename or move must be repeated here.
    return Arrays.asList("com.melravo.trace.instrument.integrations.spring.web.advice.SpringHttpClientAdviceHelper",
        "com.melravo.trace.instrument.integrations.spring.web.advice.SpringMockMvcAdviceHelper");
  }

  @Override
  protected ElementMatcher<ClassLoader> classLoaderMatcher() {
    return ClassLoaderMatchers.hasClassesNamed("org.springframework.mock.web.MockFilterChain");
  }

  @Override
  protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();
    // takesArguments(2) excludes doFilter overloads with other arities, even if their first two
    // parameters match.
    transformers.put(ElementMatchers.isMethod()
            .and(ElementMatchers.isPublic())
            .and(ElementMatchers.named("doFilter"))
            .and(ElementMatchers.takesArguments(2))
            .and(ElementMatchers.takesArgument(0, ElementMatchers.named("javax.servlet.ServletRequest")))
            .and(ElementMatchers.takesArgument(1, ElementMatchers.named("javax.servlet.ServletResponse"))),
        SpringMockFilterChainAdviceInstrumenter.class.getName() + "$MockFilterChainDoFilterAdvice");

    return transformers;
  }

  public static class MockFilterChainDoFilterAdvice {

    /**
     * suppress = Throwable keeps any failure here, such as URI.create rejecting the path, from
     * reaching the test's filter chain.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void enter(@Advice.Argument(0) ServletRequest servletRequest) {

      if (servletRequest instanceof HttpServletRequest) {

        HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
        URI uri = URI.create("http://localhost" + httpServletRequest.getRequestURI());
        // Maps the request's method string onto Spring's HttpMethod enum.
        HttpMethod httpMethod = HttpMethod.resolve(httpServletRequest.getMethod());

        // A null result means no scope is current, and nothing is updated.
        MelravoScope scope = SpringMockMvcAdviceHelper.getCurrentRequestScope();

        if (scope != null)
          SpringMockMvcAdviceHelper.updateSpan(scope.span(), uri, httpMethod);
      }
    }
  }

}
