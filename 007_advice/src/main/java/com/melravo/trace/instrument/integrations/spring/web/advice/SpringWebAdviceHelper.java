/*
 * Traces Spring web requests as entry-point spans with matching invocations. createAndStartSpan
 * skips OPTIONS, ERROR-dispatch, root and static-asset requests and records the first callee as
 * the request's owner. It then either reactivates the span saved by an earlier dispatch or starts
 * one through startSpan and opens the invocation in onStart. checkAndWrapRequest and
 * checkAndWrapResponse store the request and response, optionally wrapped for body capture, as
 * span properties that finish reads back. finishScope tags status and bodies and ends the span and
 * invocation unless async handling has begun; requests whose User-Agent contains "Melravo" also
 * get a linked synthetic invocation and span at finish.
 */
package com.melravo.trace.instrument.integrations.spring.web.advice;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.app.ApplicationInfoProvider;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.impl.StandardMelravoSpanContext;
import com.melravo.trace.invocation.InvocationContext;
import com.melravo.trace.invocation.InvocationSupport;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.model.InvocationBuilder;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;
import com.melravo.trace.thirdparty.io.opentracing.propagation.Format;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.async.WebAsyncManager;
import org.springframework.web.context.request.async.WebAsyncUtils;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
@SuppressWarnings("deprecation")
public final class SpringWebAdviceHelper {

    /**
     * Used only for debug messages when the x-melravo-time header cannot be parsed or falls
     * outside the accepted window.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpringWebAdviceHelper.class);

    /**
     * Domain and class names for the server span. startSpan copies them into the
     * trigger.domainName and trigger.className tags, and onStart uses the trigger constants only
     * when those tags are missing from the span.
     */
    private static final String SPRING_APP_ENDPOINT_DOMAIN_NAME = "API";
    private static final String SPRING_APP_ENDPOINT_CLASS_NAME  = "HTTP";
    private static final String SPRING_APP_TRIGGER_DOMAIN_NAME  = "API";
    private static final String SPRING_APP_TRIGGER_CLASS_NAME   = "HTTP";
    /**
     * Last-resort application name when neither the agent configuration nor the Spring side
     * supplies a usable one.
     */
    private static final String DEFAULT_SPRING_APP_NAME = "Spring-App";
    private static final String SPRING_APP_DOMAIN_NAME = "API";
    private static final String SPRING_APP_CLASS_NAME  = "Spring";
    /**
     * Generic Spring id; a context id or spring.application.name equal to it, ignoring case,
     * counts as absent and the name falls through to Spring-App.
     */
    private static final String DEFAULT_SPRING_APP_ID  = "application";
    /**
     * Prefix of the rebuilt application ID; for example, name orders-api becomes
     * java:spring:<region>:orders-api, where region is MonitoringSupport.APPLICATION_REGION.
     */
    private static final String SPRING_APP_ID_PREFIX   =
        "java:spring:" + MonitoringSupport.APPLICATION_REGION + ":";
    private static final String SPRING_APP_NAME_PROPERTY = "spring.application.name";

    /**
     * Tag keys shared by the server span and the synthetic span; onMelravoRequestFinish copies
     * path, method, query params and status from the server span using these same keys.
     */
    private static final String HTTP_URL_TAG_NAME          = "http.url";
    private static final String HTTP_HOST_TAG_NAME         = "http.host";
    private static final String HTTP_PATH_TAG_NAME         = "http.path";
    private static final String HTTP_QUERY_PARAMS_TAG_NAME = "http.query_params";
    private static final String HTTP_METHOD_TAG_NAME       = "http.method";
    private static final String HTTP_STATUS_CODE_TAG_NAME  = "http.status_code";

    /**
     * Span property keys under which checkAndWrapRequest and checkAndWrapResponse store the
     * objects that finish later reads back; without them finish has no request or response to
     * inspect.
     */
    private static final String MELRAVO_SERVLET_REQUEST_PROP_NAME     =
        "MELRAVO::SERVLET_REQUEST";
    private static final String MELRAVO_SERVLET_RESPONSE_PROP_NAME    =
        "MELRAVO::SERVLET_RESPONSE";
    private static final String MELRAVO_SPRING_WEB_REQUEST_PROP_NAME  =
        "MELRAVO::SPRING_WEB_REQUEST";
    /**
     * Request attribute holding the scope from the first dispatch, so an ASYNC redispatch can
     * reactivate the same span instead of starting a second one.
     */
    private static final String MELRAVO_ACTIVE_SCOPE_PROP_NAME        =
        "MELRAVO::ACTIVE_SCOPE";
    /**
     * Request attribute recording the callee that first handled the request; any other callee
     * seeing the request afterwards skips tracing it.
     */
    private static final String MELRAVO_REQUEST_HANDLING_BY_PROP_NAME =
        "MELRAVO::REQUEST_HANDLING_BY";
    /**
     * Request attribute carrying the trace link from onMelravoRequestStart to
     * onMelravoRequestFinish, since the two run in separate phases of the request.
     */
    private static final String MELRAVO_REQUEST_TRACE_LINK_PROP_NAME  =
        "MELRAVO::REQUEST_TRACE_LINK";

    /**
     * Response header exposing the resolved resource name; startSpan sets it to the path and
     * setEndpointResourceName overwrites it.
     */
    private static final String MELRAVO_RESOURCE_NAME_HEADER =
        MelravoSpanContextKeys.RESOURCE_NAME.getName();
    /**
     * Query parameters that, when set to true next to a trace id parameter, echo that trace id
     * back in a response header or a response cookie.
     */
    private static final String SET_TRACE_TO_HEADER_QUERY_PARAM_NAME =
        "x-melravo-set-trace-to-header";
    private static final String SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME =
        "x-melravo-set-trace-to-cookie";

    /**
     * Request attribute read in startSpan for the WebApplicationContext; when it is absent, a
     * FilterChainProxy callee or the default application info is used instead.
     */
    private static final String WEB_APP_CTX_ATTRIBUTE_NAME =
        "org.springframework.web.servlet.DispatcherServlet.CONTEXT";

    /**
     * The mere presence of this header, whatever its value, switches the span class name from HTTP
     * to AWS-APIGateway.
     */
    private static final String AWS_API_GW_ID_HEADER_NAME = "x-amz-apigw-id";
    private static final String AWS_API_GW_CLASS_NAME     = "AWS-APIGateway";

    /**
     * Read once when the class loads; when true, request bodies are captured through
     * CapturingHttpServletRequest and tagged on the span as trigger.data.
     */
    public static final boolean MELRAVO_UNMASK_REQUEST = PropertyUtils.getBooleanProperty(
        "melravo.trace.integrations.spring.web.request.unmask", false);
    /**
     * Read once when the class loads; when true, response bodies are captured through
     * CapturingHttpServletResponse and tagged as response.data.
     */
    public static final boolean MELRAVO_UNMASK_RESPONSE = PropertyUtils.getBooleanProperty(
        "melravo.trace.integrations.spring.web.response.unmask", false);

    /**
     * Capture limits passed to the wrappers' constructors; both default to 10240.
     */
    public static final int MELRAVO_REQUEST_MAX_SIZE = PropertyUtils.getIntegerProperty(
        "melravo.trace.integrations.spring.web.request.size.max", 10240);
    public static final int MELRAVO_RESPONSE_MAX_SIZE = PropertyUtils.getIntegerProperty(
        "melravo.trace.integrations.spring.web.response.size.max", 10240);

    private static final String DEFAULT_MELRAVO_APP_NAME       = "Melravo";
    private static final String MELRAVO_APP_DOMAIN_NAME        = "Monitoring";
    private static final String MELRAVO_APP_CLASS_NAME         = "Melravo";

    /**
     * Placeholders substituted in getMelravoApplicationInfo; for example, name Paris and region eu
     * turn the template into :melravo:eu:Paris.
     */
    private static final String MELRAVO_APP_REGION_PLACEHOLDER = "${cp-app-region}";
    private static final String MELRAVO_APP_NAME_PLACEHOLDER   = "${cp-app-name}";

    private static final String MELRAVO_APP_ID_TEMPLATE = ":melravo:" +
        MELRAVO_APP_REGION_PLACEHOLDER + ":" + MELRAVO_APP_NAME_PLACEHOLDER;

    private static final String MELRAVO_HTTP_REQUEST_DOMAIN_NAME = "API";
    private static final String MELRAVO_HTTP_REQUEST_CLASS_NAME  = "HTTP";

    /**
     * Headers read only in onMelravoRequestFinish; the location values become both tags and the
     * synthetic application's name, and the time header sets the report's start.
     */
    private static final String MELRAVO_REGION_NAME_HEADER_NAME  = "x-melravo-region-name";
    private static final String MELRAVO_COUNTRY_NAME_HEADER_NAME = "x-melravo-country-name";
    private static final String MELRAVO_CITY_NAME_HEADER_NAME    = "x-melravo-city-name";
    private static final String MELRAVO_TEST_ID_HEADER_NAME      = "x-melravo-test-id";
    private static final String MELRAVO_TIME_HEADER_NAME         = "x-melravo-time";

    private static final String MELRAVO_REGION_NAME_TAG_NAME  = "melravo.region.name";
    private static final String MELRAVO_COUNTRY_NAME_TAG_NAME = "melravo.country.name";
    private static final String MELRAVO_CITY_NAME_TAG_NAME    = "melravo.city.name";
    private static final String MELRAVO_TEST_ID_TAG_NAME      = "melravo.test.id";

    /**
     * Shared parser for x-melravo-time; every use sits inside a synchronized block on this
     * instance.
     */
    private static final DateFormat MELRAVO_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Largest accepted lag of the header time behind the server span start: 30 000 ms.
     */
    private static final long MELRAVO_TIME_MAX_DIFF = TimeUnit.SECONDS.toMillis(30L);

    private SpringWebAdviceHelper() {
    }

    /**
     * Resolves a name in order: agent-configured name, the context's application name, the context
     * id unless it equals "application" in any case, then Spring-App. For example, an empty
     * configured name, an empty context name and id "application" yield Spring-App.
     */
    private static String getApplicationName(ApplicationInfo applicationInfo,
        WebApplicationContext webApplicationContext)
    {
        // Try to detect application name from agent configuration
        if (applicationInfo != null) {
            String appName = applicationInfo.getApplicationName();
            if (StringUtils.hasValue(appName)) {
                return appName;
            }
        }
        // Try to detect application name from Spring webapp context
        if (webApplicationContext != null) {
            // Try to get application name from Spring application context
            String appName = webApplicationContext.getApplicationName();
            if (StringUtils.hasValue(appName)) {
                return appName;
            }
            // Try to get application ID from Spring application context
            appName= webApplicationContext.getId();
            if (StringUtils.hasValue(appName) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase(appName)) {
                return appName;
            }
        }
        // Use default application name
        return DEFAULT_SPRING_APP_NAME;
    }

    /**
     * Takes the provider's info, or MonitoringSupport's when no provider is given, and modifies
     * that object rather than building a new one. Domain becomes API, an existing class name is
     * kept or else set to Spring, and the name is resolved through getApplicationName.
     */
    private static ApplicationInfo getApplicationInfo(
        ApplicationInfoProvider applicationInfoProvider,
        WebApplicationContext webApplicationContext)
    {
        // Reuse or create new application info
        ApplicationInfo applicationInfo = applicationInfoProvider != null ?
            applicationInfoProvider.getApplicationInfo() :
            MonitoringSupport.getApplicationInfo();

        // Replace application domain
        applicationInfo.setApplicationDomainName(SPRING_APP_DOMAIN_NAME);

        // Replace application class
        String appClassName = applicationInfo != null ?
            applicationInfo.getApplicationClassName() : null;
        applicationInfo.setApplicationClassName(
            StringUtils.hasValue(appClassName) ? appClassName : SPRING_APP_CLASS_NAME);

        // Replace application name
        String appName = getApplicationName(applicationInfo, webApplicationContext);
        // The ID is rebuilt from the final name, discarding any earlier ID; name billing yields
        // java:spring:<region>:billing.
        applicationInfo.setApplicationName(appName);

        // Reset application ID
        applicationInfo.setApplicationId(SPRING_APP_ID_PREFIX + appName);

        // Return modified application info
        return applicationInfo;
    }

    /**
     * Passes no provider, so the info comes from MonitoringSupport.getApplicationInfo.
     */
    private static ApplicationInfo getApplicationInfo(WebApplicationContext webApplicationContext) {
        return getApplicationInfo(null, webApplicationContext);
    }

    /**
     * Same order as the context variant, but the Spring-side source is the spring.application.name
     * property of the FilterChainProxy's Environment; a value of "application" in any case is
     * ignored.
     */
    private static String getApplicationName(ApplicationInfo applicationInfo,
        FilterChainProxy filterChainProxy)
    {
        // Try to detect application name from agent configuration
        if (applicationInfo != null) {
            String appName = applicationInfo.getApplicationName();
            if (StringUtils.hasValue(appName)) {
                return appName;
            }
        }
        // Try to detect application name from Spring Security context
        if (filterChainProxy != null) {
            Environment environment = filterChainProxy.getEnvironment();
            if (environment != null) {
                // Try to get application name from Spring application context
                String appName = environment.getProperty(SPRING_APP_NAME_PROPERTY);
                if (StringUtils.hasValue(appName) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase(appName)) {
                    return appName;
                }
            }
        }
        // Use default application name
        return DEFAULT_SPRING_APP_NAME;
    }

    /**
     * Same steps as the WebApplicationContext variant, with the name taken from the
     * FilterChainProxy environment.
     */
    private static ApplicationInfo getApplicationInfo(
        ApplicationInfoProvider applicationInfoProvider,
        FilterChainProxy filterChainProxy)
    {
        // Reuse or create new application info
        ApplicationInfo applicationInfo = applicationInfoProvider != null ?
            applicationInfoProvider.getApplicationInfo() :
            MonitoringSupport.getApplicationInfo();

        // Replace application domain
        applicationInfo.setApplicationDomainName(SPRING_APP_DOMAIN_NAME);

        // Replace application class
        String appClassName = applicationInfo != null ?
            applicationInfo.getApplicationClassName() : null;
        applicationInfo.setApplicationClassName(
            StringUtils.hasValue(appClassName) ? appClassName : SPRING_APP_CLASS_NAME);

        // Replace application name
        String appName = getApplicationName(applicationInfo, filterChainProxy);
        applicationInfo.setApplicationName(appName);

        // Reset application ID
        applicationInfo.setApplicationId(SPRING_APP_ID_PREFIX + appName);

        // Return modified application info
        return applicationInfo;
    }

    private static ApplicationInfo getApplicationInfo(FilterChainProxy filterChainProxy) {
        return getApplicationInfo(null, filterChainProxy);
    }

    /**
     * Fallback for startSpan when no Spring source applied: the name becomes the configured one or
     * Spring-App. The cast picks the WebApplicationContext overload, since a bare null would match
     * both.
     */
    private static ApplicationInfo getApplicationInfo() {
        return getApplicationInfo(MonitoringSupport.getApplicationInfoProvider(),
            (WebApplicationContext)null);
    }

    /**
     * Returns null when the request is not traced, so callers must check for null before wrapping
     * or finishing. For example, /app/main.js or /logo.svg return null while /api/orders is
     * traced; the suffix test runs on the getPath result.
     */
    public static MelravoScope createAndStartSpan(MelravoTracer tracer,
        Object callee, HttpServletRequest request, HttpServletResponse response)
    {
        /* Ignore any preflight OPTIONS requests */
        if (request.getMethod().equalsIgnoreCase(HttpMethod.OPTIONS.name())) {
            return null;
        }
        /* Ignore any ERROR requests */
        if (request.getDispatcherType() == DispatcherType.ERROR) {
            return null;
        }

        /* Ignore root and HTML/JS/static resource requests */
        String path = getPath(request);
        if (path.equals("/") ||
            path.endsWith(".html") || path.endsWith(".js") || path.endsWith(".css") ||
            path.endsWith(".scss") || path.endsWith(".jpeg") || path.endsWith(".jpg") ||
            path.endsWith(".png") || path.endsWith(".svg") || path.endsWith(".ico") ||
            path.endsWith(".ttf") || path.endsWith(".woff") || path.endsWith(".woff2") ||
            path.endsWith(".eot"))
        {
            return null;
        }

        /* Check if request is handled by the first executed filter and skip otherwise */
        Object requestHandlingBy = request.getAttribute(MELRAVO_REQUEST_HANDLING_BY_PROP_NAME);
        // The first callee to see the request owns it. A different callee later in the chain gets
        // null, while the same callee passes, as on an ASYNC redispatch of the same request.
        if (requestHandlingBy == null) {
            request.setAttribute(MELRAVO_REQUEST_HANDLING_BY_PROP_NAME, callee);
        } else if (requestHandlingBy != callee) {
            return null;
        }

        /* Start the server span as new or re-use existing trace line */
        if (DispatcherType.ASYNC.equals(request.getDispatcherType())) {
            MelravoScope scope = (MelravoScope)request.getAttribute(
                MELRAVO_ACTIVE_SCOPE_PROP_NAME);
            /* Activate the same span in a new scope if found */
            if (scope != null) {
                // Reusing the stored span means the ASYNC pass adds neither a second span nor a
                // second onStart, so one invocation covers both dispatches.
                scope = tracer.scopeManager().activate(scope.span(), false);
            } else {
                scope = startSpan(tracer, callee, request, response);
                request.setAttribute(MELRAVO_ACTIVE_SCOPE_PROP_NAME, scope);
                onStart(scope.span(), callee, request, response);
            }
            /* Return the scope */
            return scope;
        }
        // Regular dispatch: start the span, remember its scope for a possible ASYNC redispatch,
        // then open the invocation, which reads the trigger tags startSpan just set.
        MelravoScope scope = startSpan(tracer, callee, request, response);
        request.setAttribute(MELRAVO_ACTIVE_SCOPE_PROP_NAME, scope);
        onStart(scope.span(), callee, request, response);
        return scope;
    }

    /**
     * Callers must pass the returned request down the chain so the wrapper sees the body bytes.
     * The instanceof check keeps a second pass from wrapping twice, and whatever is returned is
     * stored on the span for finish.
     */
    public static HttpServletRequest checkAndWrapRequest(HttpServletRequest request,
        MelravoScope scope)
    {
        HttpServletRequest wrappedRequest = request;
        /* Wrap/replace the request instance */
        if (MELRAVO_UNMASK_REQUEST && !(wrappedRequest instanceof CapturingHttpServletRequest)) {
            wrappedRequest = new CapturingHttpServletRequest(wrappedRequest, MELRAVO_REQUEST_MAX_SIZE);
        }
        /* Pass it through scope span */
        MelravoSpan span = scope.span();
        span.putProperty(MELRAVO_SERVLET_REQUEST_PROP_NAME, wrappedRequest);
        /* Return wrapped request */
        return wrappedRequest;
    }

    /**
     * Mirror of checkAndWrapRequest for the response; finish reads this property without a null
     * check, so it must run before finishScope.
     */
    public static HttpServletResponse checkAndWrapResponse(HttpServletResponse response,
        MelravoScope scope)
    {
        HttpServletResponse wrappedResponse = response;
        /* Wrap/replace the response instance */
        if (MELRAVO_UNMASK_RESPONSE && !(wrappedResponse instanceof CapturingHttpServletResponse)) {
            wrappedResponse = new CapturingHttpServletResponse(wrappedResponse, MELRAVO_RESPONSE_MAX_SIZE);
        }
        /* Pass it through scope span */
        MelravoSpan span = scope.span();
        span.putProperty(MELRAVO_SERVLET_RESPONSE_PROP_NAME, wrappedResponse);
        /* Return wrapped response */
        return wrappedResponse;
    }

    /**
     * Sources are tried in order: headers, query parameters, cookies, then the tracer's active
     * span, and the first with a non-empty trace id wins. A trace id in both headers and cookies
     * therefore comes from headers, and the active span's context is returned whatever its trace
     * id.
     */
    private static MelravoSpanContext extractSpanContext(MelravoTracer tracer,
        HttpServletRequest request, HttpServletResponse response)
    {
        MelravoSpanContext spanContext = null;

        /* Trying to extract span context from HTTP headers */
        spanContext = tryExtractingSpanContextFromHeaders(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId()))
            return spanContext;

        /* Trying to extract span context from URL query params */
        spanContext = tryExtractingSpanContextFromQueryParams(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId()))
            return spanContext;

        /* Trying to extract span context from Cookies */
        spanContext = tryExtractingSpanContextFromCookies(request, response);
        if (spanContext != null && StringUtils.hasValue(spanContext.getTraceId()))
            return spanContext;

        /* Try to use span context from active scope */
        MelravoSpan currentSpan = tracer.activeSpan();
        if (currentSpan != null)
            return currentSpan.context();

        /* No span context */
        return null;
    }

    /**
     * Collects only headers whose names start with MelravoSpanContextKeys.PREFIX, compared
     * case-sensitively with the names the container reports, and hands them to the tracer's
     * HTTP_HEADERS extractor. The tracer comes from TraceSupport rather than from the caller.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromHeaders(
        HttpServletRequest request, HttpServletResponse response)
    {
        /* Get Melravo HTTP headers */
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String,String> melravoHeaders = new HashMap<String,String>(4);
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.startsWith(MelravoSpanContextKeys.PREFIX)) {
                String headerValue = request.getHeader(headerName);
                melravoHeaders.put(headerName, headerValue);
            }
        }
        /* Extract the Melravo span context */
        MelravoTracer tracer = TraceSupport.getTracer();
        Map2TextMapAdapter textMapAdapter = new Map2TextMapAdapter(melravoHeaders);
        return tracer.extract(Format.Builtin.HTTP_HEADERS, textMapAdapter);
    }

    /**
     * Parses the raw query string by splitting on & and then =; values are not URL-decoded. A pair
     * without a value or with an extra = is skipped, so a=1&b==2&c yields only a=1.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromQueryParams(
        HttpServletRequest request, HttpServletResponse response)
    {
        /* Get query string */
        String queryString = request.getQueryString();
        /* Initialize span context attribute values */
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        boolean setToHeader = false;
        boolean setToCookie = false;
        /* Extract span context from query parameters */
        if (StringUtils.hasValue(queryString)) {
            String[] queryParams = queryString.split("&");
            for (String queryParam: queryParams) {
                String[] queryParamParts = queryParam.split("=");
                if (queryParamParts.length != 2)
                    continue;
                String queryParamName = queryParamParts[0];
                String queryParamValue = queryParamParts[1];
                if (MelravoSpanContextKeys.TRACE_ID.getName().equals(queryParamName)) {
                    traceId = queryParamValue;
                } else if (MelravoSpanContextKeys.TRANSACTION_ID.getName().equals(queryParamName)) {
                    transactionId = queryParamValue;
                } else if (MelravoSpanContextKeys.SPAN_ID.getName().equals(queryParamName)) {
                    spanId = queryParamValue;
                } else if (SET_TRACE_TO_HEADER_QUERY_PARAM_NAME.equals(queryParamName)) {
                    // Boolean.parseBoolean returns true only for "true" in any case; any other
                    // value, such as 1 or yes, leaves the flag false.
                    setToHeader = Boolean.parseBoolean(queryParamValue);
                } else if (SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME.equals(queryParamName)) {
                    setToCookie = Boolean.parseBoolean(queryParamValue);
                }
            }
            /* Should the trace identifier be propagated back to response header or cookie ? */
            if (StringUtils.hasValue(traceId)) {
                if (setToHeader) {
                    response.setHeader(MelravoSpanContextKeys.TRACE_ID.getName(), traceId);
                }
                if (setToCookie) {
                    response.addCookie(new Cookie(MelravoSpanContextKeys.TRACE_ID.getName(), traceId));
                }
            }
            /* Construct the span context */
            if (StringUtils.hasValue(traceId)) {
                // Transaction and span ids may still be null here; the last two constructor
                // arguments are always null from this source.
                return new StandardMelravoSpanContext(traceId, transactionId, spanId, null, null);
            }
        }

        /* No span context */
        return null;
    }

    /**
     * Scans every cookie, and when a name repeats the last occurrence wins. Without a trace id
     * cookie it returns null, even if transaction or span id cookies exist.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromCookies(
        HttpServletRequest request, HttpServletResponse response)
    {
        /* Initialize span context attribute values */
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        /* Get cookies array */
        Cookie[] cookies = request.getCookies();
        /* Extract span context from cookies */
        if (cookies != null) {
            for (Cookie cookie: cookies) {
                if (MelravoSpanContextKeys.TRACE_ID.getName().equals(cookie.getName())) {
                    traceId = cookie.getValue();
                } else if (MelravoSpanContextKeys.TRANSACTION_ID.getName().equals(cookie.getName())) {
                    transactionId = cookie.getValue();
                } else if (MelravoSpanContextKeys.SPAN_ID.getName().equals(cookie.getName())) {
                    spanId = cookie.getValue();
                }
            }
        }
        /* Construct the span context */
        if (StringUtils.hasValue(traceId)) {
            return new StandardMelravoSpanContext(traceId, transactionId, spanId, null, null);
        }

        /* No span context */
        return null;
    }

    private static String getPath(HttpServletRequest request) {
        String path = request.getServletPath();
        if (StringUtils.isNullOrEmpty(path)) {
            path = request.getPathInfo();
        }
        if (StringUtils.isNullOrEmpty(path)) {
            path = request.getRequestURI();
        }
        return path;
    }

    /**
     * Builds the entry-point server span. Catching NoClassDefFoundError lets the code fall back to
     * default application info when a Spring class used for the lookup cannot be loaded.
     */
    private static MelravoScope startSpan(MelravoTracer tracer, Object callee,
        HttpServletRequest request, HttpServletResponse response)
    {
        // Captured before any lookups; the builder is given this value multiplied by 1000.
        long startTimestamp = System.currentTimeMillis();

        ApplicationInfo applicationInfo = null;
        try
        {
            WebApplicationContext webApplicationContext = (WebApplicationContext)
                request.getAttribute(WEB_APP_CTX_ATTRIBUTE_NAME);
            if (webApplicationContext != null) {
                applicationInfo = getApplicationInfo(webApplicationContext);
            } else if (callee instanceof FilterChainProxy) {
                applicationInfo = getApplicationInfo((FilterChainProxy)callee);
            }
        }
        catch (NoClassDefFoundError ex) {
        }
        if (applicationInfo == null) {
            applicationInfo = getApplicationInfo();
        }

        // The path doubles as operation name and trigger operation name until
        // setEndpointResourceName replaces them.
        String path = getPath(request);

        String domainName = SPRING_APP_ENDPOINT_DOMAIN_NAME;
        String className = SPRING_APP_ENDPOINT_CLASS_NAME;

        String operationName = path;

        if (request.getHeader(AWS_API_GW_ID_HEADER_NAME) != null) {
            className = AWS_API_GW_CLASS_NAME;
        }

        /* Expose the resource name in the response headers */
        response.setHeader(MELRAVO_RESOURCE_NAME_HEADER, path);

        /* Extract span context (if there is any) */
        MelravoSpanContext propagatedSpanContext =
            extractSpanContext(tracer, request, response);

        /* Trace and transaction identifiers for the span */
        String traceId;
        // A propagated trace id keeps the request in the caller's trace; otherwise a random UUID
        // starts a new trace. The transaction id is always fresh, so each request is its own
        // transaction within the trace.
        if (propagatedSpanContext != null && StringUtils.hasValue(
            propagatedSpanContext.getTraceId()))
        {
            traceId = propagatedSpanContext.getTraceId();
        } else {
            traceId = UUID.randomUUID().toString();
        }
        String transactionId = UUID.randomUUID().toString();

        MelravoSpanBuilder spanBuilder = tracer.buildSpan(operationName);

        if (applicationInfo != null) {
            // Use span scoped application info
            spanBuilder = spanBuilder.withApplicationInfo(applicationInfo);
        }

        // Finish configuring and start the span
        spanBuilder = spanBuilder
            .withDomainName(domainName)
            .withClassName(className)
            .withTraceId(traceId)
            .withTransactionId(transactionId)
            .withStartTimestamp(startTimestamp * 1000L)
            .withProperty(MELRAVO_SPRING_WEB_REQUEST_PROP_NAME, true)
            .withProperty("MELRAVO::INVOCATION_IS_MANUAL_MANAGED", true)
            .entryPoint();
        // A parent is set only when some context was found, including the active-span fallback;
        // onStart turns the resulting parent span id into the incoming trace link.
        if (propagatedSpanContext != null) {
            spanBuilder.asChildOf(propagatedSpanContext);
        }

        spanBuilder.withTag(HTTP_PATH_TAG_NAME, path);
        spanBuilder.withTag(HTTP_METHOD_TAG_NAME, request.getMethod());

        // The tag exists only when there is a query string; onMelravoRequestFinish reads it back
        // and may get null.
        String queryParams = request.getQueryString();
        if (queryParams != null) {
            spanBuilder.withTag(HTTP_QUERY_PARAMS_TAG_NAME, queryParams);
        }

        String triggerDomainName = domainName;
        String triggerClassName = className;
        List<String> triggerOperationNames = Arrays.asList(new String[] { path });

        // These tags are read back by onStart to seed the invocation, so they must be on the
        // builder before the span starts.
        spanBuilder.withTag("trigger.domainName", triggerDomainName);
        spanBuilder.withTag("trigger.className", triggerClassName);
        spanBuilder.withTag("trigger.operationNames", triggerOperationNames);

        /* Start and activate the span */
        return spanBuilder.startActive(false);
    }

    /**
     * Replaces the path with a resource name in the span operation name, the
     * trigger.operationNames tag and the response header. If onStart has already stored an
     * invocation context on the request, the invocation's tag and resource name are updated too;
     * otherwise only the span and header change.
     */
    static void setEndpointResourceName(MelravoSpan span,
        HttpServletRequest request, HttpServletResponse response, String resourceName)
    {
        /* Set span operation name */
        span.setOperationName(resourceName);

        /* Set span trigger operation names tag */
        span.setTag("trigger.operationNames", Arrays.asList(new String[] { resourceName }));

        /* Expose the resource name in the response headers */
        response.setHeader(MELRAVO_RESOURCE_NAME_HEADER, resourceName);

        /* Set trigger resource name in invocation (if there is any) */
        InvocationContext invocationContext = (InvocationContext)request
            .getAttribute("MELRAVO::INVOCATION_CONTEXT");
        if (invocationContext != null) {
            MutableInvocation invocation = invocationContext.getInvocation();
            if (invocation != null) {
                invocation.setTag("trigger.operationNames",
                    Arrays.asList(new String[] { resourceName }));
                invocation.setApplicationResourceName(resourceName);
            }
        }
    }

    /**
     * Opens the invocation unless the request already carries one under
     * MELRAVO::INVOCATION_CONTEXT, in which case the existing context is attached to this span as
     * local baggage. Trigger fields come from the tags startSpan set, falling back to constants or
     * the path.
     */
    private static void onStart(MelravoSpan span, Object callee,
        HttpServletRequest request, HttpServletResponse response)
    {
        /* Check if span context is already set by the top level filter */
        InvocationContext invocationContext = (InvocationContext)request
            .getAttribute("MELRAVO::INVOCATION_CONTEXT");

        if (invocationContext == null) {
            String path = getPath(request);

            /* Extract incoming trace links attribute value */
            List<String> incomingTraceLinks = Collections.<String>emptyList();
            // A propagated parent id p1 gives incoming links [p1]; with no parent the list stays
            // empty.
            String parentSpanId = span.getParentSpanId();
            if (parentSpanId != null) {
                incomingTraceLinks = Arrays.<String>asList(new String[] { parentSpanId });
            }

            /* Get trigger info from server span or use defaults */
            String triggerDomainName = (String)span
                .getTag("trigger.domainName");
            if (triggerDomainName == null) {
                triggerDomainName = SPRING_APP_TRIGGER_DOMAIN_NAME;
            }
            String triggerClassName = (String)span
                .getTag("trigger.className");
            if (triggerClassName == null) {
                triggerClassName = SPRING_APP_TRIGGER_CLASS_NAME;
            }
            @SuppressWarnings("unchecked")
            List<String> triggerOperationNames = (List<String>)span
                .getTag("trigger.operationNames");
            if (triggerOperationNames == null) {
                triggerOperationNames = Arrays.asList(new String[] { path });
            }

            /* Start a new invocation initializing the span context */
            invocationContext = InvocationSupport.start(span,
                MonitoringSupport.APPLICATION_PLATFORM, MonitoringSupport.APPLICATION_REGION,
                path, span.getStartTimestamp(),
                triggerDomainName, triggerClassName,
                triggerOperationNames, incomingTraceLinks);

            /* Pass HTTP request details as agent tags */
            invocationContext.setAgentTag(HTTP_PATH_TAG_NAME, request.getServletPath());
            // The agent path tag uses getServletPath directly, while the invocation itself was
            // started with the getPath value.
            invocationContext.setAgentTag(HTTP_METHOD_TAG_NAME, request.getMethod());

            /* Pass the invocation context via attribute */
            request.setAttribute("MELRAVO::INVOCATION_CONTEXT", invocationContext);

            /* Notify Melravo request start */
            if (isTriggeredFromMelravo(request, response)) {
                // A fresh trace link is stored on the request so onMelravoRequestFinish can
                // attach it as the outgoing link of the synthetic report.
                onMelravoRequestStart(invocationContext, span, request, response);
            }
        }
        else {
            // Nested handling reuses the outer invocation: this span only points to it and opens
            // none.
            span.setLocalBaggageItem("MELRAVO::INVOCATION_CONTEXT", invocationContext);
        }
    }

    /**
     * The scope is closed even when finish throws, so scope activation is undone; the span itself
     * may stay open when async handling has started.
     */
    public static void finishScope(MelravoScope scope, Throwable error) {
        try {
            finish(scope.span(), error);
        } finally {
            scope.close();
        }
    }

    /**
     * Returns true when the span and invocation were finished and false while async handling is in
     * progress, leaving them for the ASYNC redispatch that reactivates the same span. Error, body
     * and status tags are set on every call, so a later pass overwrites them.
     */
    private static boolean finish(MelravoSpan span, Throwable error) {
        if (error != null) {
            span.tagError(error);
            // The error is recorded on both the span and the current invocation.
            InvocationSupport.setError(error);
        }

        // Reads back the object stored by checkAndWrapRequest; whether it is the capturing wrapper
        // depends on MELRAVO_UNMASK_REQUEST at wrap time.
        HttpServletRequest request = (HttpServletRequest)span
            .getProperty(MELRAVO_SERVLET_REQUEST_PROP_NAME);

        if (MELRAVO_UNMASK_REQUEST && request instanceof CapturingHttpServletRequest) {
            byte[] capturedRequest = ((CapturingHttpServletRequest)request).getCapturedRequest();
            if (capturedRequest != null) {
                // new String(byte[]) decodes with the platform default charset.
                span.setTag("trigger.data", new String(capturedRequest));
            }
        }

        // Once Spring's concurrent handling has started, the response is produced after this
        // thread returns, so finishing now would cut the span short.
        boolean skipFinish = false;
        if (request != null) {
            WebAsyncManager asyncManager = WebAsyncUtils.getAsyncManager(request);
            skipFinish = asyncManager.isConcurrentHandlingStarted();
        }

        HttpServletResponse response = (HttpServletResponse)span
            .getProperty(MELRAVO_SERVLET_RESPONSE_PROP_NAME);

        // Requires checkAndWrapResponse to have stored the response; the status code goes to the
        // span, the invocation's agent tags and its regular tags.
        span.setTag(HTTP_STATUS_CODE_TAG_NAME, Integer.valueOf(response.getStatus()));
        InvocationSupport.setAgentTag(HTTP_STATUS_CODE_TAG_NAME, response.getStatus());
        InvocationSupport.setTag(HTTP_STATUS_CODE_TAG_NAME, response.getStatus());

        if (MELRAVO_UNMASK_RESPONSE && response instanceof CapturingHttpServletResponse) {
            byte[] capturedResponse = ((CapturingHttpServletResponse)response).getCapturedResponse();
            if (capturedResponse != null) {
                span.setTag("response.data", new String(capturedResponse));
            }
        }

        if (!skipFinish) {

            // The span is finished first so its finish timestamp can be handed to
            // InvocationSupport.finish.
            span.finish();

            /* Finish the invocation */
            InvocationContext invocationContext = InvocationSupport.finish(span.getFinishTimestamp());

            /* Notify Melravo request finish */
            if (invocationContext != null && request != null && response != null) {
                // Runs last because the synthetic report needs the finished span's timestamps, its
                // status tag and the invocation's error state.
                onFinish(invocationContext, span, request, response);
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Uses the same User-Agent test as onStart, so the start and finish hooks fire for the same
     * requests.
     */
    private static void onFinish(InvocationContext invocationContext, MelravoSpan span,
        HttpServletRequest request, HttpServletResponse response)
    {
        /* Notify Melravo request finish */
        if (isTriggeredFromMelravo(request, response)) {
            onMelravoRequestFinish(invocationContext, span, request, response);
        }
    }

    /**
     * Case-sensitive substring test on User-Agent; the response argument is not consulted.
     */
    private static boolean isTriggeredFromMelravo(HttpServletRequest request,
        HttpServletResponse response)
    {
        String userAgent = request.getHeader("User-Agent");
        return (userAgent != null && userAgent.contains("Melravo"));
    }

    /**
     * Builds a new application for each call. The instance ID is a name-based UUID of the app ID,
     * so the same location always maps to the same instance ID, and version, runtime and stage are
     * empty strings.
     */
    private static ApplicationInfo getMelravoApplicationInfo(
        HttpServletRequest request, String appName, String appRegion)
    {
        String appId = MELRAVO_APP_ID_TEMPLATE
            .replace(MELRAVO_APP_NAME_PLACEHOLDER, appName)
            .replace(MELRAVO_APP_REGION_PLACEHOLDER, appRegion);

        return new ApplicationInfo()
            .withApplicationDomainName(MELRAVO_APP_DOMAIN_NAME)
            .withApplicationClassName(MELRAVO_APP_CLASS_NAME)
            .withApplicationVersion("")
            .withApplicationRuntime("")
            .withApplicationRuntimeVersion("")
            .withApplicationStage("")
            .withApplicationName(appName)
            .withApplicationId(appId)
            .withApplicationInstanceId(UUID.nameUUIDFromBytes(
                appId.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Describes the synthetic call as one HTTP call of the server span's operation with the
     * request method. The error count is 1 and the invocation's error type is set only when the
     * invocation is erroneous, and the same duration fills three consecutive arguments.
     */
    private static Resource getMelravoRequestResource(InvocationContext invocationContext,
        MelravoSpan span, HttpServletRequest request, long duration)
    {
        String resourceType = MELRAVO_HTTP_REQUEST_CLASS_NAME;
        String resourceName = span.getOperationName();
        String resourceOperation = request.getMethod();

        return new Resource(resourceType, resourceName, resourceOperation, 1L,
            (invocationContext.getInvocation().isErroneous() ? 1L : 0L),
            (invocationContext.getInvocation().isErroneous() ?
                invocationContext.getInvocation().getErrorType() : null),
            duration, duration, duration, 0L, 0L, null);
    }

    /**
     * Only null counts as missing, so an empty city header still wins over a non-empty country.
     */
    private static String generateAppName(String regionName, String countryName, String cityName) {
        // The most specific location present wins: city, then country, then region, then
        // "Melravo".
        return cityName != null ? cityName :
                countryName != null ? countryName :
                    regionName != null ? regionName :
                        DEFAULT_MELRAVO_APP_NAME;
    }

    /**
     * Replaces any incoming links from InvocationSupport.start, such as the parent span id, with
     * one fresh UUID that the synthetic report will point to. When the invocation is null nothing
     * is stored, and the report is then sent without an outgoing link.
     */
    private static void onMelravoRequestStart(InvocationContext invocationContext,
        MelravoSpan span, HttpServletRequest request, HttpServletResponse response)
    {
        /* Generate unique identifier for the trace link between Melravo and our agent */
        String traceLink = UUID.randomUUID().toString();

        /* Set the incoming trace link on our invocation */
        MutableInvocation invocation = invocationContext.getInvocation();
        if (invocation != null) {
            invocation.setIncomingTraceLinks(Arrays.asList(new String[] { traceLink }));
            span.setTag("trace.links.incoming", Arrays.asList(new String[] { traceLink }));
            /* Pass the trace link to onFinish hook via attribute */
            request.setAttribute(MELRAVO_REQUEST_TRACE_LINK_PROP_NAME, traceLink);
        }
    }

    /**
     * Runs after the server span and invocation have finished. It reports a second invocation and
     * span in the same trace, under an application named after the caller's location and linked to
     * ours through the stored trace link.
     */
    private static void onMelravoRequestFinish(InvocationContext invocationContext,
        MelravoSpan span, HttpServletRequest request, HttpServletResponse response)
    {
        /* Retrieve additional properties of the Melravo test request */
        String regionName = request.getHeader(MELRAVO_REGION_NAME_HEADER_NAME);
        String countryName = request.getHeader(MELRAVO_COUNTRY_NAME_HEADER_NAME);
        String cityName = request.getHeader(MELRAVO_CITY_NAME_HEADER_NAME);
        String testId = request.getHeader(MELRAVO_TEST_ID_HEADER_NAME);
        String time = request.getHeader(MELRAVO_TIME_HEADER_NAME);

        /* Generate names required for the resource */
        String appName = generateAppName(regionName, countryName, cityName);
        // Region defaults to an empty string so the ID template and the builder get a non-null
        // value.
        String appRegion = (regionName != null ? regionName : "");
        Long startTime = span.getStartTimestamp();
        if (StringUtils.hasValue(time)) {
            try {
                // The header is read as yyyyMMddHHmmssSSS in the JVM default time zone, so
                // 20240101120000123 means 12:00:00.123. The shared SimpleDateFormat is not
                // thread-safe, so concurrent requests take turns on it. A parse failure leaves
                // startTime at the span start.
                synchronized (MELRAVO_TIME_FORMAT) {
                    startTime = MELRAVO_TIME_FORMAT.parse(time).getTime();
                }
                // Accepted window is span start minus 30 s up to span start. With a span start of
                // 1 000 000, a header time of 985 000 is kept; 1 000 500 (later) or 960 000 (40 s
                // early) falls back to the span start.
                if (startTime > span.getStartTimestamp() ||
                    startTime < (span.getStartTimestamp() - MELRAVO_TIME_MAX_DIFF))
                {
                    startTime = span.getStartTimestamp();
                    LOGGER.debug("Invalid Melravo time: " + time);
                }
            }
            catch (Throwable t) {
                LOGGER.debug("Unable to parse Melravo time: " + time, t);
            }
        } else {
            startTime = span.getStartTimestamp();
        }

        /* Generate trace and transaction identifiers */
        String traceId = span.getTraceId();
        // The server span's trace id with fresh transaction and span ids keeps the report in the
        // same trace as a distinct transaction.
        String transactionId = UUID.randomUUID().toString();
        String spanId = UUID.randomUUID().toString();

        /* Get previously stored trace link */
        String traceLink = (String)request.getAttribute(MELRAVO_REQUEST_TRACE_LINK_PROP_NAME);

        /* Mandatory properties of our report */
        long startTimestamp = startTime;
        long finishTimestamp = span.getFinishTimestamp();
        // With a start of 985 000 and a finish of 1 002 000 the duration is 17 000, which includes
        // time before the server span began.
        long duration = finishTimestamp - startTimestamp;

        /* Application used to highlight the Melravo test request */
        ApplicationInfo applicationInfo =
            getMelravoApplicationInfo(request, appName, appRegion);

        /* Resource used to highlight the Melravo test request */
        Resource resource =
            getMelravoRequestResource(invocationContext, span, request, duration);

        /* Start building the Melravo report using invocation builder */
        InvocationBuilder cpInvocationBuilder = InvocationSupport.builder()
            .withApplicationInfo(applicationInfo)
            .withTraceId(traceId)
            .withTransactionId(transactionId)
            .withSpanId(spanId)
            .withStartTimestamp(startTimestamp)
            .withFinishTimestamp(finishTimestamp)
            .withResource(resource)
            .withApplicationRegion(appRegion)
            .withTag(MELRAVO_REGION_NAME_TAG_NAME, regionName)
            .withTag(MELRAVO_COUNTRY_NAME_TAG_NAME, countryName)
            .withTag(MELRAVO_CITY_NAME_TAG_NAME, cityName)
            .withTag(MELRAVO_TEST_ID_TAG_NAME, testId);

        /* Add outgoing trace link to our report */
        if (traceLink != null) {
            // This outgoing link equals the incoming link set on our invocation in
            // onMelravoRequestStart, which is what joins the two.
            cpInvocationBuilder.withOutgoingTraceLinks(Arrays.asList(new String[] { traceLink }));
        }

        /* Send the Melravo report */
        Invocation cpInvocation = cpInvocationBuilder.build();
        // The report is sent before the span is built; both share IDs, timestamps and application
        // info.
        InvocationSupport.reportInvocation(cpInvocation);

        /* Start building the span using span builder */

        MelravoTracer tracer = span.getTracer();

        // Named after the resource, i.e. the server span's operation name. After dontRecord the
        // span is handed explicitly to TraceSupport.reportSpan below.
        MelravoSpanBuilder spanBuilder =
            tracer.buildSpan(resource.getResourceName());

        /* Set the same application info as for the report */
        spanBuilder = spanBuilder.withApplicationInfo(applicationInfo);

        /* Finish configuring and disable the reporting of the Melravo test request */
        spanBuilder = spanBuilder
            .withDomainName(MELRAVO_HTTP_REQUEST_DOMAIN_NAME)
            .withClassName(MELRAVO_HTTP_REQUEST_CLASS_NAME)
            .withTraceId(traceId)
            .withTransactionId(transactionId)
            .withSpanId(spanId)
            .withStartTimestamp(startTimestamp * 1000L)
            .dontRecord();

        /* Capture HTTP URL, host, path, method, query params and status code */
        spanBuilder.withTag(HTTP_URL_TAG_NAME, request.getRequestURL().toString());
        spanBuilder.withTag(HTTP_HOST_TAG_NAME, request.getServerName());
        // Copied from the server span's tags; query params may be null if the request had no query
        // string.
        spanBuilder.withTag(HTTP_PATH_TAG_NAME, (String)span.getTag(HTTP_PATH_TAG_NAME));
        spanBuilder.withTag(HTTP_METHOD_TAG_NAME, (String)span.getTag(HTTP_METHOD_TAG_NAME));
        spanBuilder.withTag(HTTP_QUERY_PARAMS_TAG_NAME, (String)span.getTag(HTTP_QUERY_PARAMS_TAG_NAME));
        // The cast relies on finish having tagged the status as an Integer before onFinish runs.
        spanBuilder.withTag(HTTP_STATUS_CODE_TAG_NAME, (Integer)span.getTag(HTTP_STATUS_CODE_TAG_NAME));

        /* Capture Melravo specific tags */
        spanBuilder.withTag(MELRAVO_REGION_NAME_TAG_NAME, regionName);
        spanBuilder.withTag(MELRAVO_COUNTRY_NAME_TAG_NAME, countryName);
        spanBuilder.withTag(MELRAVO_CITY_NAME_TAG_NAME, cityName);
        spanBuilder.withTag(MELRAVO_TEST_ID_TAG_NAME, testId);

        /* Attach the same trace link to the span */
        if (traceLink != null) {
            // Same link as the report's outgoing link, so the span and the report line up.
            spanBuilder.withTag("trace.links", Arrays.asList(new String[] { traceLink }));
        }

        /* Start our span and set the finish timestamp to match our report */
        MelravoSpan cpSpan = spanBuilder.start();
        // The finish time is scaled by 1000 the same way as the start, so the span covers the same
        // interval as the report.
        cpSpan.finish(finishTimestamp * 1000L);

        /* Send the Melravo trace span */
        TraceSupport.reportSpan(cpSpan);

        /* Capture the trace identifier in response headers */
        response.setHeader(MelravoSpanContextKeys.TRACE_ID.getName(), traceId);
    }
}
