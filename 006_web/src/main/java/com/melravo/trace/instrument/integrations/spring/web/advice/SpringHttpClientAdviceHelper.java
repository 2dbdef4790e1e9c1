/*
 * Creates, tags and ends tracer spans for outbound HTTP calls made through Spring.
 * createAndStartSpan opens a scope with a placeholder operation name, then hands its span to
 * updateSpan. updateSpan replaces that name with a normalized form of the URI and records host,
 * method, path and query tags. finishScope tags any error, finishes the span and closes the scope,
 * in that order. The public settings are read through PropertyUtils once, when the class
 * initializes, so later property changes have no effect on them.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.integrations.http.HttpTraceHelper;

import java.net.URI;
import java.util.Arrays;

import org.slf4j.Logger;
import org.springframework.http.HttpMethod;

public abstract class SpringHttpClientAdviceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringHttpClientAdviceHelper.class);

    public static final String HTTP_DOMAIN_NAME = "API";
    public static final String HTTP_CLASS_NAME = "HTTP";

    public static final String AWS_API_GW_ID_HEADER_NAME = "x-amz-apigw-id";
    public static final String AWS_API_GW_CLASS_NAME = "AWS-APIGateway";
    public static final String AWS_TRACE_ID_HEADER_NAME = "X-Amzn-Trace-Id";

    public static final String MELRAVO_RESOURCE_HEADER_NAME = MelravoSpanContextKeys.RESOURCE_NAME.getName();

    /**
     * Request body masking is off and the size cap is 10240 bytes unless the properties say
     * otherwise.
     */
    public static final boolean MASK_BODY = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.http.body.mask",
        false);
    public static final int MAX_BODY_SIZE = PropertyUtils.getIntegerProperty(
        "melravo.trace.integrations.http.body.size.max",
        10240);

    /**
     * Unlike the request side, response body masking defaults to on.
     */
    public static final boolean MASK_RESPONSE_BODY = PropertyUtils
    .getBooleanProperty("melravo.trace.integrations.http.response.body.mask",
      true);
    public static final int MAX_RESPONSE_BODY_SIZE = PropertyUtils.getIntegerProperty(
      "melravo.trace.integrations.http.response.body.size.max",
      10240);
  
    public static final boolean DISABLE_SPAN_CONTEXT_INJECTION = PropertyUtils
        .getBooleanProperty("melravo.trace.integrations.http.spancontext.disable",
            false);

  /**
   * Protected so subclasses can extend the static helpers; instances hold no state.
   */
  protected SpringHttpClientAdviceHelper() {
    // Empty
  }

  public static MelravoScope createAndStartSpan(MelravoTracer tracer, URI uri, HttpMethod method) {
      MelravoScope scope = createSpan(tracer);
      MelravoSpan span = scope.span();
      updateSpan(span, uri, method);
      return scope;
  }

  /**
   * The name "/" is only a placeholder, which createAndStartSpan has updateSpan overwrite straight
   * away.
   */
  public static MelravoScope createSpan(MelravoTracer tracer) {
    return tracer
      .buildSpan("/")
      .withDomainName(HTTP_DOMAIN_NAME)
      .withClassName(HTTP_CLASS_NAME)
      .startActive(false);
  }

  public static void updateSpan(MelravoSpan span, URI uri, HttpMethod method) {
    String hostname = uri.getHost();
    String path = uri.getPath();
    // url joins host and path with no scheme, port or query, so host h with port 8080, path /a and
    // query b=1 gives h/a.
    String url = hostname + path;
    String operationName = HttpTraceHelper.getNormalizedUrl(uri.toString());

    span.setOperationName(operationName);
    span.setTag("http.host", hostname);
    span.setTag("http.method", method.name());
    span.setTag("http.url", url);
    span.setTag("http.path", path);
    // An absent query is tagged as an empty string rather than left out.
    span.setTag("http.query_params", uri.getQuery() != null ? uri.getQuery() : "");
    span.setTag("operation.type", method.name());
    span.setTag("topology.vertex", true);
    span.setTag("trace.links", Arrays.asList(span.getId()));
    span.initCompleted();
  }

  public static void finishSpan(MelravoScope scope, Throwable error) {
    MelravoSpan span = scope.span();
    if (error != null) {
      span.tagError(error);
    }
    span.finish();
  }

  public static void finishScope(MelravoScope scope, Throwable error) {
    // The finally block closes the scope even when tagging or finishing the span throws.
    try {
        finishSpan(scope, error);
    } finally {
        scope.close();
    }
  }
}
