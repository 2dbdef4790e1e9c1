/*
 * Tags spans for Lambda invoke calls made through the AWS SDK v2 and carries the trace context
 * into the invoked function. processRequest tags the operation type for every request. For an
 * InvokeRequest it also tags the function name, the qualifier, the invocation type and, unless
 * masked, the payload. It then decodes the request's Base64 JSON client context, adds the span
 * context and trigger properties to its "custom" map, re-encodes it and writes it back into the
 * request by reflection. processResponse links the span to the request id the service returns, and
 * getOperationName names the span after the function when one is given.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v2_2.lambda;

import com.melravo.trace.common.app.Application;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.util.JsonUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import com.melravo.trace.thirdparty.org.json.JSONObject;

import io.opentracing.propagation.Format;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

public class AwsLambdaSDK2RequestProcessor implements AwsSDK2RequestProcessor {

  /**
   * Keys under which the caller's own domain, class and application names are written into the
   * callee's custom map; they are resolved once, when the class is initialised.
   */
  private static final String TRIGGER_DOMAIN_NAME_TAG = MelravoSpanContextKeys.TRIGGER_DOMAIN_NAME
      .getName();
  private static final String TRIGGER_CLASS_NAME_TAG = MelravoSpanContextKeys.TRIGGER_CLASS_NAME
      .getName();
  private static final String TRIGGER_OPERATION_NAME_TAG = MelravoSpanContextKeys.TRIGGER_OPERATION_NAME
      .getName();

  /**
   * These are instance fields, so each flag is read from its property when the processor is
   * constructed, and a later change to the property does not affect an existing instance.
   */
  private final boolean DISABLE_TRACE_INJECTION = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.lambda.traceinjection.disable", false);
  private final boolean MASK_PAYLOAD = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.lambda.payload.mask", false);

  @Override
  public String getAwsServiceName() {
    return "lambda";
  }

  @Override
  public String getNormalizedAwsServiceName() {
    return "AWS-Lambda";
  }

  @Override
  public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
    return "API";
  }

  @Override
  public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
    return getNormalizedAwsServiceName();
  }

  @Override
  public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
    // This is non-null only for an InvokeRequest that names a function; any other request, or an
    // invoke with no function name, falls back to AWSServiceRequest.
    String operation = getFunctionName(request);
    if (operation != null) {
      return operation;
    }
    return "AWSServiceRequest";
  }

  @Override
  public void processRequest(MelravoSpan span,
      SdkRequest request,
      ExecutionAttributes executionAttributes) {

    span.setTag("operation.type",
        AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));

    if (request instanceof InvokeRequest) {
      InvokeRequest invokeRequest = (InvokeRequest) request;
      span.setTag("aws.lambda.name", invokeRequest.functionName());
      span.setTag("aws.lambda.qualifier", invokeRequest.qualifier());
      // Null, leaving the tag unset, when the request leaves the invocation type to the service's
      // default.
      span.setTag("aws.lambda.invocation.type", invokeRequest.invocationTypeAsString());
      // Nothing is tagged when masking is on or the invoke carries no payload at all.
      if (!MASK_PAYLOAD && invokeRequest.payload() != null) {
        span.setTag("aws.lambda.invocation.payload",
            byteBufferToString(invokeRequest.payload()));
      }
      // The client context is a Base64 encoded JSON string whose "custom" map
      // (Map<String,String>) carries user properties.
      if (!DISABLE_TRACE_INJECTION) {
        injectSpanContextIntoClientContext(span, request, invokeRequest);
      }
    }
  }

  @Override
  public void processResponse(MelravoSpan span,
      SdkRequest request,
      SdkResponse response,
      SdkHttpResponse httpResponse,
      ExecutionAttributes executionAttributes) {

    if (response instanceof InvokeResponse) {
      // The id from the x-amzn-RequestId header becomes a one-element list, the same list form the
      // other processors use for trace links.
      String traceLink = httpResponse.firstMatchingHeader("x-amzn-RequestId").get();
      span.setTag("trace.links", Arrays.asList(traceLink));
    }
  }

  @SuppressWarnings("unchecked")
  private void injectSpanContextIntoClientContext(MelravoSpan span,
      SdkRequest request,
      InvokeRequest invokeRequest) {

    Base64.Decoder decoder = Base64.getDecoder();
    String encodedClientContext = invokeRequest.clientContext();
    Map<String, Object> clientContext;

    // With no client context, a fresh map is started, so the callee still receives a context
    // holding only the custom map; a value that is not valid Base64 makes decode throw
    // IllegalArgumentException.
    if (encodedClientContext == null) {
      clientContext = new HashMap<>();
    } else {
      // The client context is UTF-8 JSON, decoded here and re-encoded below as UTF-8.
      clientContext = JsonUtils.jsonToMap(new String(decoder.decode(encodedClientContext), StandardCharsets.UTF_8));
    }

    // When there is no custom entry, the new map is stored back into clientContext before the
    // tracer writes to it, so the injected entries end up in the JSON serialised below.
    Map<String, String> custom = (Map<String, String>) clientContext.get("custom");

    if (custom == null) {
      custom = new HashMap<>();
      clientContext.put("custom", custom);
    }

    // Inject SpanContext
    span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(custom));

    // Inject Trigger Properties
    ApplicationInfo applicationInfo = Application.getApplicationInfo();

    if (applicationInfo != null) {
      // putIfAbsent keeps any value already under a trigger key, whether the caller put it there
      // or the injection just above wrote it.
      custom.putIfAbsent(TRIGGER_DOMAIN_NAME_TAG, applicationInfo.getApplicationDomainName());
      custom.putIfAbsent(TRIGGER_CLASS_NAME_TAG, applicationInfo.getApplicationClassName());
      custom.putIfAbsent(TRIGGER_OPERATION_NAME_TAG, applicationInfo.getApplicationName());
    }

    // Set Client Context to InvokeRequest
    Base64.Encoder encoder = Base64.getEncoder();
    // The map is serialised with the bundled JSONObject, then UTF-8 and Base64 encoded, reversing
    // the decoding at the top; setClientContext then overwrites the request's field so that the
    // new value is the one sent.
    encodedClientContext = encoder.encodeToString(new JSONObject(clientContext).toString().getBytes(StandardCharsets.UTF_8));
    setClientContext(invokeRequest, encodedClientContext);
  }

  /**
   * Overwrites the final clientContext field, which an accessible final instance field allows;
   * returns false when the field cannot be reached.
   */
  private boolean setClientContext(InvokeRequest invokeRequest, String clientContext) {
    try {
      Field f = invokeRequest.getClass().getDeclaredField("clientContext");
      f.setAccessible(true);
      f.set(invokeRequest, clientContext);
      return true;
    } catch (NoSuchFieldException | IllegalAccessException ignored) {
      return false;
    }
  }

  private String getFunctionName(SdkRequest request) {
    if (request instanceof InvokeRequest) {
      return ((InvokeRequest) request).functionName();
    }
    return null;
  }

  private String byteBufferToString(SdkBytes bytes) {
    // Charset.decode replaces malformed or unmappable byte sequences instead of throwing, so a
    // binary payload still yields a tag string.
    return StandardCharsets.UTF_8.decode(bytes.asByteBuffer()).toString();
  }

}
