/*
 * Adds request and response details to a span for calls made through Spring's mock MVC request and
 * response objects. onRequest copies the request body into a tag when allowed and writes trace
 * context headers into the request. onResponse records the status code and error tags and, when
 * allowed, the response body; it also adjusts class name, operation name and trace links from
 * response headers. A per-thread slot lets the scope opened for a request be stored, fetched and
 * cleared across separate calls on the same thread.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoMutableSpan;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.integrations.http.HttpTraceHelper;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import io.opentracing.propagation.Format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The Class SpringMockMvcAdviceHelper.
 */
public final class SpringMockMvcAdviceHelper extends SpringHttpClientAdviceHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringMockMvcAdviceHelper.class);


  /**
   * Each thread sees only its own scope, and a scope left here stays visible to later work on the
   * same thread until removeCurrentRequestScope is called.
   */
  private static final ThreadLocal<MelravoScope> requestScope = new ThreadLocal<>();

  private SpringMockMvcAdviceHelper() {

  }

  /**
   * On request.
   *
   * @param span the span
   * @param request the request
   */
  public static void onRequest(MelravoSpan span, MockHttpServletRequest request) {
    // read request body
    if (!MASK_BODY) {
      try {
        // An unknown content length of -1 passes this check, so the byte array's own length is
        // tested again before tagging.
        if (request.getContentLength() <= MAX_BODY_SIZE) {
          byte[] content = request.getContentAsByteArray();
          if (content != null && content.length > 0 && content.length <= MAX_BODY_SIZE) {
            span.setTag("http.body", new String(content, "UTF-8"));
          }
        }
      } catch (IOException e) {
        LOGGER.error("Unable to get body of HTTP request!", e);
      }
    }

    // inject span context
    if (!DISABLE_SPAN_CONTEXT_INJECTION) {
      // inject the trace context into the requests
      Map<String, String> headers = new HashMap<>();
      span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));
      // The tracer writes its context entries into the plain map through the adapter, and each
      // entry is then added as a request header.
      headers.forEach((k, v) -> request.addHeader(k, v));
    }
  }

  /**
   * On response.
   *
   * @param span the span
   * @param response the response
   */
  public static void onResponse(MelravoSpan span, MockHttpServletResponse response) {
    int statusCode = response.getStatus();
    span.setTag("http.status_code", statusCode);
    HttpTraceHelper.setErrorTagsIfErroneous(span, statusCode);

    // read response body
    if (!MASK_RESPONSE_BODY) {
      try {
        if (response.getContentLength() <= MAX_RESPONSE_BODY_SIZE) {
          byte[] content = response.getContentAsByteArray();
          if (content != null && content.length > 0 && content.length <= MAX_RESPONSE_BODY_SIZE) {
            span.setTag("http.response.body", new String(content, "UTF-8"));
          }
        }
      } catch (IOException e) {
        LOGGER.error("Unable to get body of HTTP response!", e);
      }
    }

    // process AWS API Gateway
    if (response.containsHeader(AWS_API_GW_ID_HEADER_NAME) && span instanceof MelravoMutableSpan) {
      ((MelravoMutableSpan) span).setClassName(AWS_API_GW_CLASS_NAME);
    }

    // set resource name from response header - Melravo resource header
    if (response.containsHeader(MELRAVO_RESOURCE_HEADER_NAME) && span instanceof MelravoMutableSpan) {
      // Only the first value of the header becomes the new operation name.
      String resourceName = response.getHeaders(MELRAVO_RESOURCE_HEADER_NAME).get(0);
      ((MelravoMutableSpan) span).setOperationName(resourceName);
    }

    // extract trace id from AWS trace header
    if (response.containsHeader(AWS_TRACE_ID_HEADER_NAME)) {
      String traceHeader = response.getHeaders(AWS_TRACE_ID_HEADER_NAME).get(0);
      // For a header value Root=r1;Parent=p1, the loop splits on ';' and then on '=', and only the
      // pair Root, r1 adds r1 to the trace links. A pair whose value itself contains '=' splits
      // into more than two parts and is skipped.
      String[] traceKVPairs = traceHeader.split(";");
      for (String kvPair: traceKVPairs) {
        String[] traceInfo = kvPair.split("=");
        if (traceInfo.length == 2 && "Root".equals(traceInfo[0])) {
          String traceId = traceInfo[1];
          List<String> traceLinks = (List<String>) span.getTag("trace.links");
          if (traceLinks == null) {
            traceLinks = new ArrayList<String>(1);
            span.setTag("trace.links", traceLinks);
          }
          traceLinks.add(traceId);
        }
      }
    }
  }

  public static MelravoScope getCurrentRequestScope() { return requestScope.get(); }
  public static void setCurrentRequestScope(MelravoScope scope) { requestScope.set(scope); }
  public static void removeCurrentRequestScope() { requestScope.remove(); }
}
