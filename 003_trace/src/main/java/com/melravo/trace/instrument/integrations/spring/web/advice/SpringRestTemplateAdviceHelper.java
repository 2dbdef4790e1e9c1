/*
 * Adds request and response details to a span for calls made through Spring's ClientHttpRequest
 * and ClientHttpResponse. onRequest tags a buffered request body and injects trace context
 * headers. onResponse tags status and errors, optionally swaps in a response wrapper that records
 * the body, reads AWS and resource headers, and marks the span so repeat calls return early. Two
 * span properties carry state between calls; one is the wrapper stored as a body supplier, which
 * finishScope reads to tag the response body before finishing the span and closing the scope.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoMutableSpan;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.integrations.http.HttpTraceHelper;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import io.opentracing.propagation.Format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The Class SpringRestTemplateAdviceHelper.
 */
public final class SpringRestTemplateAdviceHelper extends SpringHttpClientAdviceHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringRestTemplateAdviceHelper.class);

  public static final String RESPONSE_BODY_SUPPLIER_PROP_NAME = "MELRAVO::RESPONSE_BODY_SUPPLIER";
  /**
   * Span property that onResponse sets once it has completed, used to skip processing the same
   * span twice.
   */
  public static final String RESPONSE_HANDLED_PROP_NAME = "MELRAVO::RESPONSE_HANDLED";

  private SpringRestTemplateAdviceHelper() {

  }

  /**
   * On request.
   *
   * @param span the span
   * @param request the request
   */
  public static void onRequest(MelravoSpan span, ClientHttpRequest request) {
    // read request body
    if (!MASK_BODY) {
      try {
        // Only a ByteArrayOutputStream exposes what was written; any other stream type means no
        // body tag.
        OutputStream bodyOutputStream = request.getBody(); // only buffered bodies can be read back
        if (bodyOutputStream instanceof ByteArrayOutputStream) {
          ByteArrayOutputStream baos = (ByteArrayOutputStream) bodyOutputStream;
          if (baos.size() > 0 && baos.size() <= MAX_BODY_SIZE) {
            // toString decodes with the platform default charset, unlike the explicit UTF-8 in the
            // mock MVC helper.
            span.setTag("http.body", baos.toString());
          }
        }
      } catch (Exception e) {
        LOGGER.error("Unable to get body of HTTP request!", e);
      }
    }

    // inject span context
    if (!DISABLE_SPAN_CONTEXT_INJECTION) {
      // inject the trace context into the requests
      Map<String, String> headers = new HashMap<>();
      span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(headers));
      headers.forEach((k, v) -> request.getHeaders().add(k, v));
    }
  }

  /**
   * On response.
   *
   * @param span the span
   * @param response the response
   * @return the client http response
   */
  public static ClientHttpResponse onResponse(MelravoSpan span, ClientHttpResponse response) throws IOException {
    Boolean responseHandled = (Boolean)span.getProperty(RESPONSE_HANDLED_PROP_NAME);
    if (Boolean.TRUE.equals(responseHandled)) {
      // The early return hands back the argument unchanged, so a second call does not wrap the
      // response again.
      return response; // already handled for this span
    }

    int statusCode = response.getRawStatusCode();
    span.setTag("http.status_code", statusCode);
    HttpTraceHelper.setErrorTagsIfErroneous(span, statusCode);

    // prepare capturing response reading if applicable
    if (!MASK_RESPONSE_BODY) {
      // The wrapper replaces the response returned to the caller and is also stored as a property.
      // finishScope later casts it to Supplier<String>, so it must implement that interface.
      response = new CapturingClientHttpResponse(response);
      span.putProperty(RESPONSE_BODY_SUPPLIER_PROP_NAME, response);
    }

    HttpHeaders httpHeaders = response.getHeaders();

    // process AWS API Gateway
    if (httpHeaders.containsKey(AWS_API_GW_ID_HEADER_NAME) && span instanceof MelravoMutableSpan) {
      ((MelravoMutableSpan) span).setClassName(AWS_API_GW_CLASS_NAME);
    }

    // set resource name from response header - Melravo resource header
    if (httpHeaders.containsKey(MELRAVO_RESOURCE_HEADER_NAME) && span instanceof MelravoMutableSpan) {
      String resourceName = httpHeaders.get(MELRAVO_RESOURCE_HEADER_NAME).get(0);
      ((MelravoMutableSpan) span).setOperationName(resourceName);
    }

    // extract trace id from AWS trace header
    if (httpHeaders.containsKey(AWS_TRACE_ID_HEADER_NAME)) {
      String traceHeader = httpHeaders.get(AWS_TRACE_ID_HEADER_NAME).get(0);
      // Same Root= extraction as the mock MVC helper: for Root=r1;Parent=p1, only r1 is added,
      // either to the trace links that updateSpan created or to a new list if none is set.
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

    // Set only at the end, so if getRawStatusCode throws, the span stays unmarked and a later call
    // processes it again.
    span.putProperty(RESPONSE_HANDLED_PROP_NAME, true);

    return response;
  }

  public static void finishScope(MelravoScope scope, Throwable error) {
    try {
      MelravoSpan span = scope.span();
      // Read at finish time, after the wrapped response has been handed back to the caller; an
      // empty or missing body leaves the tag unset.
      Supplier<String> responseBodySupplier = (Supplier<String>)span.getProperty(RESPONSE_BODY_SUPPLIER_PROP_NAME);
      if (responseBodySupplier != null) {
        String responseBody = responseBodySupplier.get();
        if (StringUtils.hasValue(responseBody)) {
          span.setTag("http.response.body", responseBody);
        }
      }
    } catch (Exception e) {
      // Failures here are logged and do not stop the span from being finished below.
      LOGGER.error("Unable to get body of HTTP response!", e);
    }

    try {
      SpringHttpClientAdviceHelper.finishScope(scope, error);
    } finally {
     scope.close();
    }
  }
}
