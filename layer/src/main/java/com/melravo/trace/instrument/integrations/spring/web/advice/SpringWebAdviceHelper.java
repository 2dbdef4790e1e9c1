/*
 * Traces Spring web request handling by turning each servlet request into an entry-point span plus
 * an invocation record. createAndStartSpan decides whether to trace the request, then either
 * starts a span (joined to any propagated trace) or, on an async redispatch, re-activates the
 * stored one. checkAndWrapRequest and checkAndWrapResponse optionally wrap the request and
 * response so bodies can be captured, and store them as span properties that finish reads back.
 * finishScope ends the span and invocation unless async handling is still pending, and for
 * requests from the Melravo agent it also reports a separate caller span and invocation.
 * Per-request state is shared through request attributes and span properties, so the calls must
 * run in that order on the same scope.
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
import com.melravo.trace.core.codec.OTELSpanContextKeys;
import com.melravo.trace.core.codec.impl.Map2MelravoTextMapAdapter;
import com.melravo.trace.core.codec.impl.OTELMelravoFormat;
import com.melravo.trace.core.id.IdProvider;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanBuilder;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.impl.StandardMelravoSpanContext;
import com.melravo.trace.integrations.http.HttpStatus;
import com.melravo.trace.integrations.http.HttpTraceHelper;
import com.melravo.trace.invocation.InvocationContext;
import com.melravo.trace.invocation.InvocationSupport;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;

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

import org.slf4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.async.WebAsyncManager;
import org.springframework.web.context.request.async.WebAsyncUtils;

/**
 * Static helpers only; the private constructor blocks instantiation, and all per-request state
 * lives in request attributes and span properties rather than in fields.
 */
public final class SpringWebAdviceHelper {

    /**
     * Used only for debug messages when the agent time header cannot be parsed or falls outside
     * the accepted window.
     */
    private static final Logger           LOGGER                               = LoggerFactory
            .getLogger( SpringWebAdviceHelper.class );

    private static final String           SPRING_APP_ENDPOINT_DOMAIN_NAME      = "API";
    private static final String           SPRING_APP_ENDPOINT_CLASS_NAME       = "HTTP";

    private static final String           SPRING_APP_TRIGGER_DOMAIN_NAME       = "API";
    private static final String           SPRING_APP_TRIGGER_CLASS_NAME        = "HTTP";

    private static final String           DEFAULT_SPRING_APP_NAME              = "Spring-App";
    private static final String           SPRING_APP_DOMAIN_NAME               = "API";
    private static final String           SPRING_APP_CLASS_NAME                = "Spring";
    private static final String           DEFAULT_SPRING_APP_ID                = "application";
    /**
     * Application ids are this prefix plus the resolved app name, so an app named "orders" gets
     * "java:spring:" followed by the region value and ":orders".
     */
    private static final String           SPRING_APP_ID_PREFIX                 = "java:spring:"
            + MonitoringSupport.APPLICATION_REGION + ":";
    private static final String           SPRING_APP_NAME_PROPERTY             = "spring.application.name";

    private static final String           HTTP_URL_TAG_NAME                    = "http.url";
    private static final String           HTTP_HOST_TAG_NAME                   = "http.host";
    private static final String           HTTP_PATH_TAG_NAME                   = "http.path";
    private static final String           HTTP_QUERY_PARAMS_TAG_NAME           = "http.query_params";
    private static final String           HTTP_METHOD_TAG_NAME                 = "http.method";
    private static final String           HTTP_STATUS_CODE_TAG_NAME            = "http.status_code";

    /**
     * Keys 81, 82, 83 and 87 name span properties, while 84, 85 and 86 name request attributes
     * that carry state across filter layers and async redispatches of one request.
     */
    private static final String           MELRAVO_SERVLET_REQUEST_PROP_NAME = "MELRAVO::SERVLET_REQUEST";
    private static final String           MELRAVO_SERVLET_RESPONSE_PROP_NAME = "MELRAVO::SERVLET_RESPONSE";
    private static final String           MELRAVO_SPRING_WEB_REQUEST_PROP_NAME = "MELRAVO::SPRING_WEB_REQUEST";
    private static final String           MELRAVO_ACTIVE_SCOPE_PROP_NAME    = "MELRAVO::ACTIVE_SCOPE";
    private static final String           MELRAVO_REQUEST_HANDLING_BY_PROP_NAME = "MELRAVO::REQUEST_HANDLING_BY";
    private static final String           MELRAVO_INVOCATION_CONTEXT_PROP_NAME = "MELRAVO::INVOCATION_CONTEXT";
    private static final String           MELRAVO_INVOCATION_IS_MANUAL_MANAGED_PROP_NAME = "MELRAVO::INVOCATION_IS_MANUAL_MANAGED";

    /**
     * The normalized resource name is echoed to the client under this header, first in startSpan
     * and again whenever setEndpointResourceName replaces it.
     */
    private static final String           MELRAVO_RESOURCE_NAME_HEADER      = MelravoSpanContextKeys.RESOURCE_NAME
            .getName();

    /**
     * These flags are honored only when the trace id itself arrives in the query string; they make
     * the response echo that trace id as a header or a cookie.
     */
    private static final String           SET_TRACE_TO_HEADER_QUERY_PARAM_NAME = "x-melravo-set-trace-to-header";
    private static final String           SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME = "x-melravo-set-trace-to-cookie";

    /**
     * Request attribute under which Spring's DispatcherServlet exposes its WebApplicationContext;
     * startSpan reads it to name the application.
     */
    private static final String           WEB_APP_CTX_ATTRIBUTE_NAME           = "org.springframework.web.servlet.DispatcherServlet.CONTEXT";

    /**
     * Request attribute holding the exception Spring's DispatcherServlet handled; finish uses it
     * only when no error was passed to finishScope.
     */
    private static final String           EXCEPTION_ATTRIBUTE_NAME             = "org.springframework.web.servlet.DispatcherServlet.EXCEPTION";

    /**
     * Reported as the status whenever finishScope gets a non-null error, whatever status the
     * response holds.
     */
    private static final int              UNHANDLED_ERROR_STATUS_CODE          = 500;

    /**
     * The mere presence of this header switches the trigger class from HTTP to AWS-APIGateway; its
     * value is not read.
     */
    private static final String           AWS_API_GW_ID_HEADER_NAME            = "x-amz-apigw-id";
    private static final String           AWS_API_GW_CLASS_NAME                = "AWS-APIGateway";

    /**
     * Masking is on by default; turning it off wraps the request or response in a capturing
     * wrapper whose limit is the matching max size, 10240 unless configured.
     */
    public static final boolean           MELRAVO_MASK_REQUEST              = PropertyUtils
            .getBooleanProperty( "melravo.trace.integrations.spring.web.request.mask", true );
    public static final boolean           MELRAVO_MASK_RESPONSE             = PropertyUtils
            .getBooleanProperty( "melravo.trace.integrations.spring.web.response.mask", true );
    public static final int               MELRAVO_REQUEST_MAX_SIZE          = PropertyUtils
            .getIntegerProperty( "melravo.trace.integrations.spring.web.request.size.max", 10240 );
    public static final int               MELRAVO_RESPONSE_MAX_SIZE         = PropertyUtils
            .getIntegerProperty( "melravo.trace.integrations.spring.web.response.size.max", 10240 );

    private static final String           DEFAULT_MELRAVO_APP_NAME          = "Melravo";
    private static final String           MELRAVO_APP_DOMAIN_NAME           = "Monitoring";
    private static final String           MELRAVO_APP_CLASS_NAME            = "Melravo";
    private static final String           MELRAVO_APP_REGION_PLACEHOLDER    = "${cp-app-region}";
    private static final String           MELRAVO_APP_NAME_PLACEHOLDER      = "${cp-app-name}";
    /**
     * Both placeholders are replaced in getMelravoApplicationInfo, so the finished id is
     * ":melravo:", the region, ":" and the app name.
     */
    private static final String           MELRAVO_APP_ID_TEMPLATE           = ":melravo:"
            + MELRAVO_APP_REGION_PLACEHOLDER + ":" + MELRAVO_APP_NAME_PLACEHOLDER;
    private static final String           MELRAVO_HTTP_REQUEST_DOMAIN_NAME  = "API";
    private static final String           MELRAVO_HTTP_REQUEST_CLASS_NAME   = "HTTP";

    /**
     * These headers are read only from requests whose User-Agent marks them as coming from the
     * Melravo agent, in onMelravoRequestFinish.
     */
    private static final String           MELRAVO_REGION_NAME_HEADER_NAME   = "x-melravo-region-name";
    private static final String           MELRAVO_COUNTRY_NAME_HEADER_NAME  = "x-melravo-country-name";
    private static final String           MELRAVO_CITY_NAME_HEADER_NAME     = "x-melravo-city-name";
    private static final String           MELRAVO_TEST_ID_HEADER_NAME       = "x-melravo-test-id";
    private static final String           MELRAVO_TIME_HEADER_NAME          = "x-melravo-time";

    private static final String           MELRAVO_REGION_NAME_TAG_NAME      = "melravo.region.name";
    private static final String           MELRAVO_COUNTRY_NAME_TAG_NAME     = "melravo.country.name";
    private static final String           MELRAVO_CITY_NAME_TAG_NAME        = "melravo.city.name";
    private static final String           MELRAVO_TEST_ID_TAG_NAME          = "melravo.test.id";

    /**
     * Seventeen digits from year down to milliseconds; SimpleDateFormat built this way parses in
     * the JVM's default time zone. The instance is shared, hence the lock around its use.
     */
    private static final DateFormat       MELRAVO_TIME_FORMAT               = new SimpleDateFormat(
            "yyyyMMddHHmmssSSS" );
    /**
     * 30 seconds is 30000 ms; an agent send time is accepted only when it lies no later than the
     * span start and at most 30000 ms before it.
     */
    private static final long             MELRAVO_TIME_MAX_DIFF             = TimeUnit.SECONDS.toMillis( 30 );

    private SpringWebAdviceHelper() {
    }

    /**
     * Resolution order is the name already in the info, then the context's application name, then
     * the context id. An id equal to "application" in any case is skipped, so a default-named
     * context yields "Spring-App".
     */
    private static String getApplicationName(ApplicationInfo applicationInfo,
            WebApplicationContext webApplicationContext) {
        if ( applicationInfo != null ) {
            String appName = applicationInfo.getApplicationName();
            if ( StringUtils.hasValue( appName ) ) { return appName; }
        }
        if ( webApplicationContext != null ) {
            String appName = webApplicationContext.getApplicationName();
            if ( StringUtils.hasValue( appName ) ) { return appName; }
            appName = webApplicationContext.getId();
            if ( StringUtils.hasValue( appName ) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase( appName ) ) {
                return appName;
            }
        }
        return DEFAULT_SPRING_APP_NAME;
    }

    /**
     * Works on the info object from the provider, or from MonitoringSupport when there is no
     * provider, changing it in place and returning it. The domain is always set to "API", an
     * existing class name is kept (else "Spring"), and the id is rebuilt from the resolved name.
     */
    private static ApplicationInfo getApplicationInfo(ApplicationInfoProvider applicationInfoProvider,
            WebApplicationContext webApplicationContext) {
        ApplicationInfo applicationInfo = applicationInfoProvider != null
                ? applicationInfoProvider.getApplicationInfo()
                : MonitoringSupport.getApplicationInfo();
        applicationInfo.setApplicationDomainName( SPRING_APP_DOMAIN_NAME );
        String appClassName = applicationInfo != null ? applicationInfo.getApplicationClassName()
                : null;
        applicationInfo
                .setApplicationClassName( StringUtils.hasValue( appClassName ) ? appClassName : SPRING_APP_CLASS_NAME );
        String appName = getApplicationName( applicationInfo, webApplicationContext );
        applicationInfo.setApplicationName( appName );
        applicationInfo.setApplicationId( SPRING_APP_ID_PREFIX + appName );
        return applicationInfo;
    }

    /**
     * Without a provider, the base info comes from MonitoringSupport.getApplicationInfo().
     */
    private static ApplicationInfo getApplicationInfo(WebApplicationContext webApplicationContext) {
        return getApplicationInfo( null, webApplicationContext );
    }

    /**
     * Same fallback chain as the context variant, but the second source is the
     * spring.application.name property of the filter chain's Environment; a value of "application"
     * in any case is again rejected.
     */
    private static String getApplicationName(ApplicationInfo applicationInfo,
            FilterChainProxy filterChainProxy) {
        if ( applicationInfo != null ) {
            String appName = applicationInfo.getApplicationName();
            if ( StringUtils.hasValue( appName ) ) { return appName; }
        }
        if ( filterChainProxy != null ) {
            Environment environment = filterChainProxy.getEnvironment();
            if ( environment != null ) {
                String appName = environment.getProperty( SPRING_APP_NAME_PROPERTY );
                if ( StringUtils.hasValue( appName ) && !DEFAULT_SPRING_APP_ID.equalsIgnoreCase( appName ) ) {
                    return appName;
                }
            }
        }
        return DEFAULT_SPRING_APP_NAME;
    }

    private static ApplicationInfo getApplicationInfo(ApplicationInfoProvider applicationInfoProvider,
            FilterChainProxy filterChainProxy) {
        ApplicationInfo applicationInfo = applicationInfoProvider != null
                ? applicationInfoProvider.getApplicationInfo()
                : MonitoringSupport.getApplicationInfo();
        applicationInfo.setApplicationDomainName( SPRING_APP_DOMAIN_NAME );
        String appClassName = applicationInfo != null ? applicationInfo.getApplicationClassName()
                : null;
        applicationInfo
                .setApplicationClassName( StringUtils.hasValue( appClassName ) ? appClassName : SPRING_APP_CLASS_NAME );
        String appName = getApplicationName( applicationInfo, filterChainProxy );
        applicationInfo.setApplicationName( appName );
        applicationInfo.setApplicationId( SPRING_APP_ID_PREFIX + appName );
        return applicationInfo;
    }

    private static ApplicationInfo getApplicationInfo(FilterChainProxy filterChainProxy) {
        return getApplicationInfo( null, filterChainProxy );
    }

    /**
     * Used when neither a web context nor a FilterChainProxy callee is available; the name then
     * comes from the info itself or falls back to "Spring-App".
     */
    private static ApplicationInfo getApplicationInfo() {
        return getApplicationInfo( MonitoringSupport.getApplicationInfoProvider(), (WebApplicationContext) null );
    }

    /**
     * Returns null, so callers must skip tracing, for OPTIONS requests, ERROR dispatches, ignored
     * paths, and requests another callee has already claimed. Otherwise the returned scope has the
     * request's span active and the request's invocation set as current, both to be released by
     * finishScope.
     */
    public static MelravoScope createAndStartSpan(MelravoTracer tracer, Object callee, HttpServletRequest request,
            HttpServletResponse response) {
        if ( request.getMethod().equalsIgnoreCase( HttpMethod.OPTIONS.name() ) ) { return null; }
        if ( request.getDispatcherType() == DispatcherType.ERROR ) { return null; }
        String path = getPath( request );
        if ( path != null && HttpTraceHelper.isIgnoredPath( path ) ) { return null; }
        // The first instrumented object to see a request claims it by identity; the same object
        // passes again on async redispatch, while any other instrumented layer gets null, so a
        // request is traced once.
        Object requestHandlingBy = request.getAttribute( MELRAVO_REQUEST_HANDLING_BY_PROP_NAME );
        if ( requestHandlingBy == null ) {
            request.setAttribute( MELRAVO_REQUEST_HANDLING_BY_PROP_NAME, callee );
        } else if ( requestHandlingBy != callee ) { return null; }
        // On an ASYNC redispatch the span of the scope stored during the original dispatch is
        // activated again instead of starting a new span, so the async continuation ends up on
        // the same span and invocation as the initial request thread.
        MelravoScope scope;
        if ( DispatcherType.ASYNC.equals( request.getDispatcherType() ) ) {
            scope = (MelravoScope) request.getAttribute( MELRAVO_ACTIVE_SCOPE_PROP_NAME );
            if ( scope != null ) {
                // Passes false, matching the finishSpanOnClose choice in startSpan, so closing
                // this scope leaves the span open for finish.
                scope = tracer.scopeManager().activate( scope.span(), false );
            } else {
                // An async dispatch with no stored scope, such as one whose first dispatch was not
                // traced here, gets a fresh span and invocation like a normal request.
                scope = startSpan( tracer, callee, request, response );
                request.setAttribute( MELRAVO_ACTIVE_SCOPE_PROP_NAME, scope );
                onStart( scope.span(), callee, request, response );
            }
        } else {
            scope = startSpan( tracer, callee, request, response );
            request.setAttribute( MELRAVO_ACTIVE_SCOPE_PROP_NAME, scope );
            onStart( scope.span(), callee, request, response );
        }
        // The request's invocation is the current one until finishScope gives it up.
        InvocationSupport.setCurrentInvocationContext( (InvocationContext) request
                .getAttribute( MELRAVO_INVOCATION_CONTEXT_PROP_NAME ) );
        return scope;
    }

    /**
     * With masking off, the request is wrapped once; an already wrapped request is not wrapped
     * again. The returned object, wrapped or not, is stored on the span for finish, so callers
     * must pass it on down the chain for capture to see the body.
     */
    public static HttpServletRequest checkAndWrapRequest(HttpServletRequest request, MelravoScope scope) {
        Object o = request;
        if ( !MELRAVO_MASK_REQUEST && !(o instanceof CapturingHttpServletRequest) ) {
            o = new CapturingHttpServletRequest( (HttpServletRequest) o, MELRAVO_REQUEST_MAX_SIZE );
        }
        MelravoSpan span = scope.span();
        span.putProperty( MELRAVO_SERVLET_REQUEST_PROP_NAME, o );
        return (HttpServletRequest) o;
    }

    /**
     * Mirror of checkAndWrapRequest for the response. finish later reads the status code from the
     * stored object, so this must run before finishScope.
     */
    public static HttpServletResponse checkAndWrapResponse(HttpServletResponse response,
            MelravoScope scope) {
        Object o = response;
        if ( !MELRAVO_MASK_RESPONSE && !(o instanceof CapturingHttpServletResponse) ) {
            o = new CapturingHttpServletResponse( (HttpServletResponse) o, MELRAVO_RESPONSE_MAX_SIZE );
        }
        MelravoSpan span = scope.span();
        span.putProperty( MELRAVO_SERVLET_RESPONSE_PROP_NAME, o );
        return (HttpServletResponse) o;
    }

    /**
     * Sources are tried in a fixed priority: Melravo headers, then traceparent/tracestate, then
     * query parameters, then cookies, and finally the span active on this thread. The first one
     * that yields a non-empty trace id wins. Returns null if none applies.
     */
    private static MelravoSpanContext extractSpanContext(MelravoTracer tracer, HttpServletRequest request,
            HttpServletResponse response) {

        // try extracting the span context from headers
        MelravoSpanContext spanContext = tryExtractingSpanContextFromHeaders( request, response );
        if ( spanContext != null && StringUtils.hasValue( spanContext.getTraceId() ) ) { return spanContext; }

        // try extracting the span context from otel headers
        spanContext = tryExtractingSpanContextFromOTELHeaders( request, response );
        if ( spanContext != null && StringUtils.hasValue( spanContext.getTraceId() ) ) { return spanContext; }

        // try extracting the span context from query string
        spanContext = tryExtractingSpanContextFromQueryParams( request, response );
        if ( spanContext != null && StringUtils.hasValue( spanContext.getTraceId() ) ) { return spanContext; }

        // try extracting the span context from cookies
        spanContext = tryExtractingSpanContextFromCookies( request, response );
        if ( spanContext != null && StringUtils.hasValue( spanContext.getTraceId() ) ) { return spanContext; }

        // get the current active melravo span context if exist
        MelravoSpan currentSpan = tracer.activeSpan();

        if ( currentSpan != null ) { return currentSpan.context(); }

        return null;

    }

    /**
     * Any extraction failure here just yields a context without a trace id, which
     * extractSpanContext treats as absent. The tracer used is the global one from TraceSupport,
     * not the one passed to createAndStartSpan.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromHeaders(HttpServletRequest request,
            HttpServletResponse response) {
        // Build a map from the incoming headers where the keys start with the Melravo prefix
        Enumeration<String> headerNames = request.getHeaderNames();
        // Only header names starting with the Melravo prefix are kept, and the comparison is
        // case-sensitive, so a header whose name arrives in a different case is skipped.
        Map<String, String> melravoHeaders = new HashMap<String, String>( 4 );
        while ( headerNames.hasMoreElements() ) {
            String headerName = headerNames.nextElement();
            if ( headerName.startsWith( MelravoSpanContextKeys.PREFIX ) ) {
                String headerValue = request.getHeader( headerName );
                melravoHeaders.put( headerName, headerValue );
            }
        }

        return TraceSupport.getTracer().extract( MelravoFormat.Builtin.HTTP_HEADERS,
                new Map2MelravoTextMapAdapter( melravoHeaders ) );

    }

    private static MelravoSpanContext tryExtractingSpanContextFromOTELHeaders(HttpServletRequest request,
            HttpServletResponse response) {

        // Build a map from the incoming traceparent and tracestate headers
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, String> otelHeaders = new HashMap<String, String>( 2 );
        while ( headerNames.hasMoreElements() ) {
            String headerName = headerNames.nextElement();
            // traceparent and tracestate are matched by exact, case-sensitive name, just like the
            // Melravo prefix check, so differently cased header names are ignored.
            if ( headerName.equals( OTELSpanContextKeys.TRACEPARENT.getName() )
                    || headerName.equals( OTELSpanContextKeys.TRACESTATE.getName() ) ) {
                String headerValue = request.getHeader( headerName );
                otelHeaders.put( headerName, headerValue );
            }
        }

        return TraceSupport.getTracer().extract( OTELMelravoFormat.OTEL_HTTP_HEADERS,
                new Map2MelravoTextMapAdapter( otelHeaders ) );

    }

    /**
     * Parses the raw query string: parameters are split on "&", then on "=", and only pairs with
     * exactly two parts count. "a=b=c", a bare "a" and "a=" are all skipped. Values are used
     * without URL decoding, and a repeated name keeps its last value.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromQueryParams(HttpServletRequest request,
            HttpServletResponse response) {
        String queryString = request.getQueryString();
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        boolean setToHeader = false;
        boolean setToCookie = false;
        if ( StringUtils.hasValue( queryString ) ) {
            String[] parameters = queryString.split( "&" );
            for ( String parameter : parameters ) {
                String[] keyValuePairs = parameter.split( "=" );
                if ( keyValuePairs.length == 2 ) {
                    String queryParamName = keyValuePairs[0];
                    String queryParamValue = keyValuePairs[1];
                    if ( MelravoSpanContextKeys.TRACE_ID.getName().equals( queryParamName ) ) {
                        traceId = queryParamValue;
                    } else if ( MelravoSpanContextKeys.TRANSACTION_ID.getName().equals( queryParamName ) ) {
                        transactionId = queryParamValue;
                    } else if ( MelravoSpanContextKeys.SPAN_ID.getName().equals( queryParamName ) ) {
                        spanId = queryParamValue;
                    } else if ( SET_TRACE_TO_HEADER_QUERY_PARAM_NAME.equals( queryParamName ) ) {
                        // Boolean.parseBoolean treats only "true" (any case) as true, so "1" or
                        // "yes" leave the flag off.
                        setToHeader = Boolean.parseBoolean( queryParamValue );
                    } else if ( SET_TRACE_TO_COOKIE_QUERY_PARAM_NAME.equals( queryParamName ) ) {
                        setToCookie = Boolean.parseBoolean( queryParamValue );
                    }
                }
            }
            // With "x-melravo-set-trace-to-header=true" plus a trace id parameter, the response
            // gets that id as a header before the span even starts; without a trace id both flags
            // are ignored.
            if ( StringUtils.hasValue( traceId ) ) {
                if ( setToHeader ) { response.setHeader( MelravoSpanContextKeys.TRACE_ID.getName(), traceId ); }
                if ( setToCookie ) { response.addCookie( new Cookie( MelravoSpanContextKeys.TRACE_ID.getName(), traceId ) ); }
            }
            if ( StringUtils.hasValue( traceId ) ) {
                return new StandardMelravoSpanContext( traceId, transactionId, spanId, null, null, true, true );
            }
        }
        return null;
    }

    /**
     * The servlet API returns null when there are no cookies; if a name repeats, the last cookie
     * wins. A span context is built only when a non-empty trace id cookie is found.
     */
    private static MelravoSpanContext tryExtractingSpanContextFromCookies(HttpServletRequest request,
            HttpServletResponse response) {
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        Cookie[] cookies = request.getCookies();
        if ( cookies != null ) {
            for ( Cookie cookie : cookies ) {
                if ( MelravoSpanContextKeys.TRACE_ID.getName().equals( cookie.getName() ) ) {
                    traceId = cookie.getValue();
                } else if ( MelravoSpanContextKeys.TRANSACTION_ID.getName().equals( cookie.getName() ) ) {
                    transactionId = cookie.getValue();
                } else if ( MelravoSpanContextKeys.SPAN_ID.getName().equals( cookie.getName() ) ) {
                    spanId = cookie.getValue();
                }
            }
        }

        if ( StringUtils.hasValue( traceId ) ) {
            return new StandardMelravoSpanContext( traceId, transactionId, spanId, null, null, true, true );
        } else {
            return null;
        }
    }

    private static String getPath(HttpServletRequest request) {
        String path = request.getServletPath();
        if ( StringUtils.isNullOrEmpty( path ) ) {
            path = request.getPathInfo();
        }
        if ( StringUtils.isNullOrEmpty( path ) ) {
            path = request.getRequestURI();
        }
        return path;
    }

    /**
     * Builds, but does not yet start the invocation for, an active entry-point span. It resolves
     * the application info, derives the operation name from the normalized path, sends the
     * resource-name header, joins any propagated trace, and records the trigger tags that onStart
     * reads back.
     */
    private static MelravoScope startSpan(MelravoTracer tracer, Object callee, HttpServletRequest request,
            HttpServletResponse response) {

        // Set the start timestamps for the request
        long startTimestamp = System.currentTimeMillis();

        // Set the application info based on the WebApplicationContext if available
        ApplicationInfo applicationInfo = null;
        // NoClassDefFoundError is caught so that an app without the Spring web or security classes
        // on its classpath still gets the default application info.
        try {
            WebApplicationContext webApplicationContext = (WebApplicationContext) request
                    .getAttribute( WEB_APP_CTX_ATTRIBUTE_NAME );
            if ( webApplicationContext != null ) {
                applicationInfo = getApplicationInfo( webApplicationContext );
            } else if ( callee instanceof FilterChainProxy ) {
                FilterChainProxy filterChainProxy = (FilterChainProxy) callee;
                applicationInfo = getApplicationInfo( filterChainProxy );
            }
        } catch ( NoClassDefFoundError ignore ) {
        }

        // Set to the default implementation if no info is provided by the application
        if ( applicationInfo == null ) {
            applicationInfo = getApplicationInfo();
        }

        // Compute the resource path and trigger information
        String path = getPath( request );
        // The normalized path becomes the operation name, resource-name header and trigger
        // operation name, while the raw path is kept only as the http.path tag.
        String normalizedPath = HttpTraceHelper.getNormalizedPath( path );

        String domainName = SPRING_APP_TRIGGER_DOMAIN_NAME;
        String className = SPRING_APP_TRIGGER_CLASS_NAME;
        String operationName = normalizedPath;

        // Check if the request is coming from an AWS API Gateway proxy
        if ( request.getHeader( AWS_API_GW_ID_HEADER_NAME ) != null ) {
            className = AWS_API_GW_CLASS_NAME;
        }

        // Set response header for resource name
        response.setHeader( MELRAVO_RESOURCE_NAME_HEADER, normalizedPath );

        // Get tracing details of the the propagated span context
        MelravoSpanContext propagatedSpanContext = extractSpanContext( tracer, request, response );

        // Span properties and scope options
        final boolean isSpringWebRequest = true;
        final boolean isManualManagedInvocation = true;
        final boolean finishSpanOnClose = false;

        // Generate trace details (propagate if received, generate new if missing)
        String traceId;
        // Only the trace id is taken from upstream; every request gets a fresh transaction id even
        // when it continues an existing trace.
        if ( propagatedSpanContext != null && StringUtils.hasValue( propagatedSpanContext.getTraceId() ) ) {
            traceId = propagatedSpanContext.getTraceId();
        } else {
            traceId = IdProvider.generateTraceId();
        }
        String transactionId = IdProvider.generateTransactionId();

        MelravoSpanBuilder spanBuilder = tracer.buildSpan( operationName );

        if ( applicationInfo != null ) {
            spanBuilder = spanBuilder.withApplicationInfo( applicationInfo );
        }

        // The start time is converted from milliseconds to microseconds, so 1500 ms becomes
        // 1500000.
        spanBuilder = spanBuilder.withDomainName( domainName ) // trigger domain
                .withClassName( className ) // trigger app type
                .withTraceId( traceId ) // use the generated trace ID
                .withTransactionId( transactionId ) // use the generated transaction ID
                .withStartTimestamp(
                        startTimestamp * 1000L ) // start timestamp in microseconds
                .withProperty( MELRAVO_SPRING_WEB_REQUEST_PROP_NAME, isSpringWebRequest )
                .withProperty( MELRAVO_INVOCATION_IS_MANUAL_MANAGED_PROP_NAME, isManualManagedInvocation ).entryPoint();

        // With no propagated headers, query params or cookies, this parent can still be the span
        // already active on the thread, as chosen by extractSpanContext; onStart reads the
        // resulting parent span id as an incoming trace link.
        if ( propagatedSpanContext != null ) {
            spanBuilder.asChildOf( propagatedSpanContext );
        }
        spanBuilder.withTag( HTTP_PATH_TAG_NAME, path );
        spanBuilder.withTag( HTTP_METHOD_TAG_NAME, request.getMethod() );
        String queryParams = request.getQueryString();
        if ( queryParams != null ) {
            spanBuilder.withTag( HTTP_QUERY_PARAMS_TAG_NAME, queryParams );
        }

        // Set the trigger metadata for the span
        String triggerDomainName = domainName;
        String triggerClassName = className;
        List<String> triggerOperationNames = Arrays.asList( normalizedPath );
        // These three tags are read back in onStart to fill the invocation's trigger fields, so
        // their names must match there.
        spanBuilder.withTag( "trigger.domainName", triggerDomainName );
        spanBuilder.withTag( "trigger.className", triggerClassName );
        spanBuilder.withTag( "trigger.operationNames", triggerOperationNames );

        // Don't finish the span automatically when the scope is closed
        return spanBuilder.startActive( finishSpanOnClose );
    }

    /**
     * Replaces the path-based resource name with a given one after the span has started, keeping
     * the span operation name, trigger tag, response header and any started invocation consistent.
     * The header only reaches the client if the response is not yet committed.
     */
    static void setEndpointResourceName(MelravoSpan span, HttpServletRequest request, HttpServletResponse response,
            String resourceName) {
        resourceName = HttpTraceHelper.getNormalizedPath( resourceName );
        span.setOperationName( resourceName );
        span.setTag( "trigger.operationNames", Arrays.asList( resourceName ) );
        response.setHeader( MELRAVO_RESOURCE_NAME_HEADER, resourceName );
        InvocationContext invocationContext = (InvocationContext) request
                .getAttribute( MELRAVO_INVOCATION_CONTEXT_PROP_NAME );
        if ( invocationContext != null ) {
            MutableInvocation invocation = invocationContext.getInvocation();
            if ( invocation != null ) {
                invocation.setTag( "trigger.operationNames", Arrays.asList( resourceName ) );
                invocation.setApplicationResourceName( resourceName );
            }
        }
    }

    /**
     * Starts the invocation once per request and stores it as a request attribute. A later
     * dispatch of the same request finds it and only attaches it to the new span as local baggage.
     * The incoming trace links list is the parent span id alone, or empty for a root span.
     */
    private static void onStart(MelravoSpan span, Object callee, HttpServletRequest request,
            HttpServletResponse response) {

        InvocationContext invocationContext = (InvocationContext) request
                .getAttribute( MELRAVO_INVOCATION_CONTEXT_PROP_NAME );
        if ( invocationContext == null ) {

            // Compute the resource path and trigger information
            String path = getPath( request );
            String normalizedPath = HttpTraceHelper.getNormalizedPath( path );
            List<String> incomingTraceLinks = Collections.EMPTY_LIST;

            // Set incoming trace links on the invocation
            String parentSpanId = span.getParentSpanId();
            if ( parentSpanId != null ) {
                incomingTraceLinks = Arrays.asList( parentSpanId );
            }

            // Resolve trigger metadata
            String triggerDomainName = span.getTag( "trigger.domainName" );
            if ( triggerDomainName == null ) {
                triggerDomainName = SPRING_APP_ENDPOINT_DOMAIN_NAME;
            }
            String triggerClassName = span.getTag( "trigger.className" );
            if ( triggerClassName == null ) {
                triggerClassName = SPRING_APP_ENDPOINT_CLASS_NAME;
            }
            List<String> triggerOperationNames = span.getTag( "trigger.operationNames" );
            if ( triggerOperationNames == null ) {
                triggerOperationNames = Arrays.asList( normalizedPath );
            }

            // The invocation reuses the span's start timestamp and trigger metadata, so both
            // records describe the same start and entry point.
            invocationContext = InvocationSupport.start( span, MonitoringSupport.APPLICATION_PLATFORM,
                    MonitoringSupport.APPLICATION_REGION, normalizedPath, span.getStartTimestamp(),
                    triggerDomainName, triggerClassName, triggerOperationNames, incomingTraceLinks );
            // This tag uses the raw servlet path, which can be empty, while the span's http.path
            // tag uses the fallback path from getPath.
            invocationContext.setAgentTag( HTTP_PATH_TAG_NAME, request.getServletPath() );
            invocationContext.setAgentTag( HTTP_METHOD_TAG_NAME, request.getMethod() );
            request.setAttribute( MELRAVO_INVOCATION_CONTEXT_PROP_NAME, invocationContext );

        } else {
            span.setLocalBaggageItem( MELRAVO_INVOCATION_CONTEXT_PROP_NAME, invocationContext );
        }

    }

    /**
     * The scope is closed, and the invocation made current by createAndStartSpan is given up, even
     * if finishing the span throws, so the active span and invocation on this thread are always
     * restored.
     */
    public static void finishScope(MelravoScope scope, Throwable error) {
        try {
            finish( scope.span(), error );
        } finally {
            InvocationSupport.removeCurrentInvocationContext();
            scope.close();
        }
    }

    /**
     * Returns true when span and invocation were finished, and false when Spring async handling
     * has started, leaving both open for the finishScope call of a later dispatch. Both servlet
     * objects come from span properties, so the response must have been stored by
     * checkAndWrapResponse.
     */
    private static boolean finish(MelravoSpan span, Throwable error) {
        HttpServletRequest request = (HttpServletRequest) span
                .getProperty( MELRAVO_SERVLET_REQUEST_PROP_NAME );
        HttpServletResponse response = (HttpServletResponse) span
                .getProperty( MELRAVO_SERVLET_RESPONSE_PROP_NAME );

        // The status is fixed before the Spring exception attribute is read, so an exception found
        // only in that attribute is tagged with the response's own status rather than 500.
        int statusCode = error == null ? response.getStatus()
                : UNHANDLED_ERROR_STATUS_CODE;

        if ( error == null && request != null ) {
            error = (Throwable) request.getAttribute( EXCEPTION_ATTRIBUTE_NAME );
        }
        // Error precedence runs from the passed error, to Spring's handled exception, to an
        // erroneous status code. A status HttpStatus.valueOf does not know is named
        // "UNKNOWN_HTTP_ERROR", and the message is the code, a space and that name.
        if ( error != null ) {
            span.tagError( error );
            InvocationSupport.setError( error );
        } else if ( HttpTraceHelper.isErroneousStatusCode( statusCode ) ) {
            HttpStatus httpStatus = HttpStatus.valueOf( statusCode );
            String statusName = httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR";
            span.setTag( "error", true );
            span.setTag( "error.kind", statusName );
            span.setTag( "error.message", String.format( "%d %s", statusCode, statusName ) );
            span.setTag( "error.code", statusCode );
            InvocationSupport.setError( statusName, String.format( "%d %s", statusCode, statusName ), statusCode );
        }

        if ( !MELRAVO_MASK_REQUEST && request instanceof CapturingHttpServletRequest ) {
            byte[] capturedRequest = ((CapturingHttpServletRequest) request).getCapturedRequest();
            if ( capturedRequest != null ) {
                // new String(byte[]) decodes with the platform default charset.
                span.setTag( "trigger.data", new String( capturedRequest ) );
            }
        }

        boolean skipFinish = false;
        if ( request != null ) {
            // When the controller has begun concurrent handling, tags below are still written now
            // and written again when the async dispatch finishes the same span.
            WebAsyncManager asyncManager = WebAsyncUtils.getAsyncManager( request );
            skipFinish = asyncManager.isConcurrentHandlingStarted();
        }

        span.setTag( HTTP_STATUS_CODE_TAG_NAME, statusCode );
        InvocationSupport.setAgentTag( HTTP_STATUS_CODE_TAG_NAME, statusCode );
        InvocationSupport.setTag( HTTP_STATUS_CODE_TAG_NAME, statusCode );

        if ( !MELRAVO_MASK_RESPONSE && response instanceof CapturingHttpServletResponse ) {
            byte[] capturedResponse = ((CapturingHttpServletResponse) response).getCapturedResponse();
            if ( capturedResponse != null ) {
                span.setTag( "response.data", new String( capturedResponse ) );
            }
        }

        // The span is finished first so that its finish timestamp is available both to the
        // invocation and to the agent caller record built in onFinish.
        if ( !skipFinish ) {

            // Finish span
            span.finish();

            // Finish invocation
            InvocationContext invocationContext = InvocationSupport.finish( span.getFinishTimestamp() );

            // Do request finish post-response operations
            if ( invocationContext != null && request != null && response != null ) {
                // Post-finish work needs the finished invocation and both servlet objects; a
                // missing request property skips it.
                onFinish( invocationContext, span, request, response );
            }

            return true;
        }
        return false;
    }

    private static void onFinish(InvocationContext invocationContext, MelravoSpan span, HttpServletRequest request,
            HttpServletResponse response) {
        if ( isTriggeredFromMelravo( request, response ) ) {
            onMelravoRequestFinish( invocationContext, span, request, response );
        }
    }

    /**
     * Detection uses only a substring match on User-Agent; any client whose agent contains
     * "Melravo" qualifies.
     */
    private static boolean isTriggeredFromMelravo(HttpServletRequest request, HttpServletResponse response) {
        String userAgent = request.getHeader( "User-Agent" );
        return userAgent != null && userAgent.contains( "Melravo" );
    }

    private static ApplicationInfo getMelravoApplicationInfo(HttpServletRequest request, String appName,
            String appRegion) {

        // Example: app name "London" with region "EU" gives ":melravo:EU:London". The instance
        // id is a name-based UUID of that id, so the same location always maps to the same
        // instance.
        String appId = MELRAVO_APP_ID_TEMPLATE.replace( MELRAVO_APP_NAME_PLACEHOLDER, appName )
                .replace( MELRAVO_APP_REGION_PLACEHOLDER, appRegion );

        return new ApplicationInfo().withApplicationDomainName( MELRAVO_APP_DOMAIN_NAME )
                .withApplicationClassName( MELRAVO_APP_CLASS_NAME ).withApplicationVersion( "" )
                .withApplicationRuntime( "" ).withApplicationRuntimeVersion( "" ).withApplicationStage( "" )
                .withApplicationName( appName ).withApplicationId( appId ).withApplicationInstanceId(
                        UUID.nameUUIDFromBytes( appId.getBytes( StandardCharsets.UTF_8 ) ).toString() );
    }

    private static Resource getMelravoRequestResource(InvocationContext invocationContext, MelravoSpan span,
            HttpServletRequest request,
            long duration) {
        String resourceType = MELRAVO_HTTP_REQUEST_CLASS_NAME;
        // The span's operation name, which reflects any setEndpointResourceName call, becomes the
        // resource name, and the HTTP method becomes the operation.
        String resourceName = span.getOperationName();
        String resourceOperation = request.getMethod();
        // Describes a single call: the count is 1, the error count is 1 or 0, and total, average
        // and max duration all equal the one measured duration.
        return new Resource( resourceType, resourceName, resourceOperation, 1L,
                invocationContext.getInvocation().isErroneous() ? 1L : 0L,
                invocationContext.getInvocation().isErroneous()
                        ? invocationContext.getInvocation().getErrorType()
                        : null,
                duration, duration, duration, 0L, 0L, null );
    }

    private static String generateAppName(String regionName, String countryName, String cityName) {
        // The most specific location present wins: city, then country, then region, then
        // "Melravo".
        return cityName != null ? cityName
                : (countryName != null ? countryName : (regionName != null ? regionName : DEFAULT_MELRAVO_APP_NAME));
    }

    /**
     * Reports an extra span and invocation that stand for the Melravo test agent as caller.
     * They share the request's trace id but have their own transaction and span ids, and their
     * start can be moved back to the agent's send time.
     */
    private static void onMelravoRequestFinish(InvocationContext invocationContext, MelravoSpan span,
            HttpServletRequest request, HttpServletResponse response) {
        // Missing headers stay null. A null region becomes the empty string for the app id and
        // region, and a null location name leaves its tag unset. For example, region "EU" with
        // city "Berlin" gives app "Berlin" and id ":melravo:EU:Berlin".
        String regionName = request.getHeader( MELRAVO_REGION_NAME_HEADER_NAME );
        String countryName = request.getHeader( MELRAVO_COUNTRY_NAME_HEADER_NAME );
        String cityName = request.getHeader( MELRAVO_CITY_NAME_HEADER_NAME );
        String testId = request.getHeader( MELRAVO_TEST_ID_HEADER_NAME );
        String time = request.getHeader( MELRAVO_TIME_HEADER_NAME );
        String appName = generateAppName( regionName, countryName, cityName );
        String appRegion = regionName != null ? regionName : "";
        // The fallback is the request span's start; it stays in place when parsing throws, because
        // the assignment inside the lock never completes.
        Long startTime = span.getStartTimestamp();
        if ( StringUtils.hasValue( time ) ) {
            // time header available, let's parse it
            try {
                // SimpleDateFormat is not thread-safe, so concurrent requests take turns on this
                // shared instance.
                synchronized ( MELRAVO_TIME_FORMAT ) {
                    startTime = MELRAVO_TIME_FORMAT.parse( time ).getTime();
                }
                // With a span start of 100000, a sent time of 80000 is kept (20000 earlier), 60000
                // is rejected (40000 exceeds the 30000 window), and 100500 is rejected for being
                // later than the span start.
                if ( startTime > span.getStartTimestamp()
                        || startTime < span.getStartTimestamp() - MELRAVO_TIME_MAX_DIFF ) {
                    startTime = span.getStartTimestamp();
                    LOGGER.debug( "Invalid Melravo time: " + time );
                }
            } catch ( Throwable t ) {
                LOGGER.debug( "Unable to parse Melravo time: " + time, t );
            }
        } else {
            startTime = span.getStartTimestamp();
        }
        String traceId = span.getTraceId();
        String transactionId = IdProvider.generateTransactionId();
        String spanId = IdProvider.generateSpanId();
        long startTimestamp = startTime;
        long finishTimestamp = span.getFinishTimestamp();
        // The duration runs from the accepted agent send time, or the span start, to the request
        // span's finish, so it can include the time the request spent on the network.
        long duration = finishTimestamp - startTimestamp;
        ApplicationInfo applicationInfo = getMelravoApplicationInfo( request, appName, appRegion );
        Resource resource = getMelravoRequestResource( invocationContext, span, request, duration );
        // Built and reported directly rather than through the current invocation, with its own
        // transaction and span ids and the location and test tags from the headers.
        MutableInvocation cpInvocation = (MutableInvocation) InvocationSupport.builder()
                .withApplicationInfo( applicationInfo )
                .withTraceId( traceId )
                .withTransactionId( transactionId )
                .withSpanId( spanId )
                .withStartTimestamp( startTimestamp )
                .withFinishTimestamp( finishTimestamp )
                .withResource( resource )
                .withApplicationRegion( appRegion )
                .withTag( MELRAVO_REGION_NAME_TAG_NAME, regionName )
                .withTag( MELRAVO_COUNTRY_NAME_TAG_NAME, countryName )
                .withTag( MELRAVO_CITY_NAME_TAG_NAME, cityName )
                .withTag( MELRAVO_TEST_ID_TAG_NAME, testId )
                .build();
        MelravoTracer tracer = span.getTracer();
        MelravoSpanBuilder spanBuilder = tracer.buildSpan( resource.getResourceName() );
        spanBuilder = spanBuilder.withApplicationInfo( applicationInfo );
        // The start and finish are passed as milliseconds times 1000, matching the microsecond
        // scale used in startSpan.
        spanBuilder = spanBuilder
                .withDomainName( MELRAVO_HTTP_REQUEST_DOMAIN_NAME )
                .withClassName( MELRAVO_HTTP_REQUEST_CLASS_NAME )
                .withTraceId( traceId )
                .withTransactionId( transactionId )
                .withSpanId( spanId )
                .withStartTimestamp( startTimestamp * 1000 )
                .dontRecord();
        spanBuilder.withTag( HTTP_URL_TAG_NAME, request.getRequestURL().toString() );
        spanBuilder.withTag( HTTP_HOST_TAG_NAME, request.getServerName() );
        // HTTP tags are copied from the finished request span, so the caller span shows the same
        // path, method, query and final status code.
        spanBuilder.withTag( HTTP_PATH_TAG_NAME, (String) span.getTag( HTTP_PATH_TAG_NAME ) );
        spanBuilder.withTag( HTTP_METHOD_TAG_NAME, (String) span.getTag( HTTP_METHOD_TAG_NAME ) );
        spanBuilder.withTag( HTTP_QUERY_PARAMS_TAG_NAME, (String) span.getTag( HTTP_QUERY_PARAMS_TAG_NAME ) );
        spanBuilder.withTag( HTTP_STATUS_CODE_TAG_NAME, (Integer) span.getTag( HTTP_STATUS_CODE_TAG_NAME ) );
        spanBuilder.withTag( MELRAVO_REGION_NAME_TAG_NAME, regionName );
        spanBuilder.withTag( MELRAVO_COUNTRY_NAME_TAG_NAME, countryName );
        spanBuilder.withTag( MELRAVO_CITY_NAME_TAG_NAME, cityName );
        spanBuilder.withTag( MELRAVO_TEST_ID_TAG_NAME, testId );
        MelravoSpan cpSpan = spanBuilder.start();
        cpSpan.finish( finishTimestamp * 1000 );
        // Error tags come from the status code alone via HttpTraceHelper, then are mirrored onto
        // the caller invocation so both records agree.
        Integer statusCode = cpSpan.getTag( HTTP_STATUS_CODE_TAG_NAME );
        if ( statusCode != null ) {
            boolean errorTagsSet = HttpTraceHelper.setErrorTagsIfErroneous( cpSpan, statusCode );
            if ( errorTagsSet ) {
                cpInvocation.setTag( "error", true );
                cpInvocation.setTag( "error.kind", cpSpan.getTag( "error.kind" ) );
                cpInvocation.setTag( "error.message", cpSpan.getTag( "error.message" ) );
                cpInvocation.setTag( "error.code", cpSpan.getTag( "error.code" ) );
            }
        }
        // Both records are reported explicitly here, and the trace id is written to the response
        // so the agent can find the trace.
        TraceSupport.reportSpan( cpSpan );
        InvocationSupport.reportInvocation( cpInvocation );
        response.setHeader( MelravoSpanContextKeys.TRACE_ID.getName(), traceId );
    }

}
