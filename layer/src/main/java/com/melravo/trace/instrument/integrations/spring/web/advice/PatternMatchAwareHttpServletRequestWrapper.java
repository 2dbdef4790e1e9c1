/*
 * Request wrapper that watches for Spring to set its best-matching handler pattern attribute and
 * uses that pattern to name the endpoint on the request's span.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.core.scope.MelravoScope;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerMapping;

public class PatternMatchAwareHttpServletRequestWrapper extends HttpServletRequestWrapper {

  private final HttpServletRequest request;

  private final HttpServletResponse response;

  private final MelravoScope scope;

  public PatternMatchAwareHttpServletRequestWrapper(
      HttpServletRequest request, HttpServletResponse response, MelravoScope scope) {
    super(request);
    this.request = request;
    this.response = response;
    this.scope = scope;
  }

  @Override
  public void setAttribute(String name, Object value) {
    // The attribute is stored before the span is named, so Spring still sees the value if naming
    // throws; null values are skipped.
    super.setAttribute(name, value);
    if (value != null && HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE.equals(name)) {
      String resourceName = value.toString();
      SpringWebAdviceHelper.setEndpointResourceName(scope.span(), request, response, resourceName);
    }
  }
}
