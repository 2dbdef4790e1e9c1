/*
 * Holds the configuration shared by the Spring HTTP client helpers and the basic span lifecycle
 * for an outgoing call. createSpan starts an active span named "/" in the API domain and HTTP
 * class. updateSpan then renames it from the URI and tags host, method, URL, path, query and trace
 * links before calling initCompleted, and createAndStartSpan runs the two in that order. At the
 * end, finishSpan tags any error and finishes the span, and finishScope also closes the scope.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.integrations.http.HttpTraceHelper;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * The Class SpringHttpClientAdviceHelper.
 */
public abstract class SpringHttpClientAdviceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringHttpClientAdviceHelper.class);

    public static final String HTTP_DOMAIN_NAME = "API";
    public static final String HTTP_CLASS_NAME = "HTTP";

    public static final String AWS_API_GW_ID_HEADER_NAME = "x-amz-apigw-id";
    public static final String AWS_API_GW_CLASS_NAME = "AWS-APIGateway";

    public static final String AWS_TRACE_ID_HEADER_NAME = "X-Amzn-Trace-Id";

    public static final String MELRAVO_RESOURCE_HEADER_NAME = MelravoSpanContextKeys.RESOURCE_NAME.getName();

    /**
     * Request bodies are captured unless this property is true, while response bodies are masked
     * unless their property is false. Both size limits default to 10 * 1024 = 10240 bytes.
     */
    public static final boolean MASK_BODY =
            PropertyUtils.getBooleanProperty("melravo.trace.integrations.http.body.mask", false);
    // max body size, default to 10k
    public static final int MAX_BODY_SIZE =
            PropertyUtils.getIntegerProperty("melravo.trace.integrations.http.body.size.max", 10 * 1024);

    public static final boolean MASK_RESPONSE_BODY =
            PropertyUtils.getBooleanProperty("melravo.trace.integrations.http.response.body.mask", true);
    // max body size, default to 10k
    public static final int MAX_RESPONSE_BODY_SIZE =
            PropertyUtils.getIntegerProperty("melravo.trace.integrations.http.response.body.size.max", 10 * 1024);

    /**
     * When true, the subclasses skip writing trace context headers into outgoing requests.
     */
    public static final boolean DISABLE_SPAN_CONTEXT_INJECTION =
            PropertyUtils.getBooleanProperty("melravo.trace.integrations.http.spancontext.disable", false);

    /**
     * Instantiates a new spring http client advice helper.
     */
    protected SpringHttpClientAdviceHelper() {
        //prevent instantiation
    }

    /**
     * Creates the and start span.
     *
     * @param tracer the tracer
     * @param uri the uri
     * @param method the method
     * @return the melravo scope
     */
    public static MelravoScope createAndStartSpan(MelravoTracer tracer, URI uri, HttpMethod method) {
        final MelravoScope scope = createSpan(tracer);
        MelravoSpan span = scope.span();
        updateSpan(span, uri, method);
        return scope;
    }

    /**
     * Creates the span.
     *
     * @param tracer the tracer
     * @return the melravo scope
     */
    public static MelravoScope createSpan(MelravoTracer tracer) {
        // The name "/" is a placeholder that updateSpan replaces with the normalized URL.
        return tracer.buildSpan("/")
            .withDomainName(HTTP_DOMAIN_NAME)
            .withClassName(HTTP_CLASS_NAME)
            .startActive(false);
    }

    /**
     * Update span.
     *
     * @param span the span
     * @param uri the uri
     * @param method the method
     */
    public static void updateSpan(MelravoSpan span, URI uri, HttpMethod method) {
        String hostname = uri.getHost();
        String path = uri.getPath();
        // The URL tag joins host and path only, dropping scheme, port and query: host h with path
        // /a gives h/a.
        String url = hostname + path;
        String operationName = HttpTraceHelper.getNormalizedUrl(uri.toString());
        span.setOperationName(operationName);

        span.setTag("http.host", hostname);
        span.setTag("http.method", method.name());
        span.setTag("http.url", url);
        span.setTag("http.path", path);
        // A URI without a query is tagged with an empty string rather than null.
        span.setTag("http.query_params", (uri.getQuery() != null ? uri.getQuery() : ""));

        span.setTag("operation.type", method.name());
        span.setTag("topology.vertex", true);

        // The list holds the span's own id and stays mutable, because the subclasses' onResponse
        // adds AWS root trace ids to the same tag.
        List<String> traceLinks = new ArrayList<String>() {
            {
                add(span.getId());
            }
        };
        span.setTag("trace.links", traceLinks);

        // Called last, after every tag above has been set.
        span.initCompleted();
    }

    /**
     * Finish span.
     *
     * @param scope the scope
     * @param error the error
     */
    public static void finishSpan(MelravoScope scope, Throwable error) {
        MelravoSpan span = scope.span();

        if (error != null) {
            span.tagError(error);
        }

        span.finish();
    }

    public static void finishScope(MelravoScope scope, Throwable error) {
        try {
            finishSpan(scope, error);
        } finally {
            // Closing in finally releases the scope even when tagging or finishing the span
            // throws.
            scope.close();
        }
    }
}
