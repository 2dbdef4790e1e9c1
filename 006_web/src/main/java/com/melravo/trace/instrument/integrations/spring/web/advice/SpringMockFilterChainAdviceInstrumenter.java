/*
 * Instruments Spring's MockFilterChain so that requests driven through mock filter chains relabel
 * the span of the current mock request. Instrumentation applies only when the Spring integration
 * is enabled and the class loader can see MockFilterChain. On entry to the public
 * doFilter(ServletRequest, ServletResponse), the advice builds a URI from the request path and
 * resolves the HTTP method. It then passes both to SpringMockMvcAdviceHelper for the scope that
 * helper reports as current.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.instrument.core.advice.AbstractAdviceInstrumenter;
import com.melravo.trace.instrument.core.advice.matcher.ClassLoaderMatchers;
import com.melravo.trace.instrument.integrations.spring.web.SpringWebHelper;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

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
    // Helper classes the advice refers to at runtime.
    return Arrays.asList(
        "com.melravo.trace.instrument.integrations.spring.web.advice.SpringHttpClientAdviceHelper",
        "com.melravo.trace.instrument.integrations.spring.web.advice.SpringMockMvcAdviceHelper");
  }

  @Override
  protected ElementMatcher<ClassLoader> classLoaderMatcher() {
    return ClassLoaderMatchers.hasClassesNamed("org.springframework.mock.web.MockFilterChain");
  }

  @Override
  protected Map<? extends ElementMatcher<? super MethodDescription>, String> transformers() {
    Map<ElementMatcher<? super MethodDescription>, String> transformers = new HashMap<>();
    // Exactly two parameters are required, so overloads of doFilter with other arities stay
    // untouched.
    transformers.put(
        ElementMatchers.isMethod()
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
     * Updates the span of the current mock request with the request's URI and HTTP method.
     *
     * @param servletRequest the request passed to the mock filter chain
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void enter(@Advice.Argument(0) ServletRequest servletRequest) {
      // Non-HTTP requests are ignored. suppress = Throwable.class discards any exception thrown
      // here, so doFilter itself runs unchanged.
      if (servletRequest instanceof HttpServletRequest) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        // getRequestURI holds only the path, without the query string, so the URI gets a fixed
        // localhost origin and no query. A path with characters illegal in a URI makes URI.create
        // throw, and the suppression swallows that.
        URI uri =
            java.net.URI.create("http://localhost" + httpServletRequest.getRequestURI()); // hack
        // HttpMethod.resolve yields null for a method name Spring does not know.
        HttpMethod httpMethod = HttpMethod.resolve(httpServletRequest.getMethod());

        MelravoScope scope = SpringMockMvcAdviceHelper.getCurrentRequestScope();
        // With no current request scope there is no span to update.
        if (scope != null) {
          SpringMockMvcAdviceHelper.updateSpan(scope.span(), uri, httpMethod);
        }
      }
    }
  }
}
