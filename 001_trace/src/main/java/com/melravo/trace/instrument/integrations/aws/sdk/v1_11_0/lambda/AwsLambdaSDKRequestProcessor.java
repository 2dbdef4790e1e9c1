/*
 * Instruments AWS SDK v1 Lambda calls by naming each span after the invoked function, tagging the
 * Invoke call's details, and tagging the response's request id as a trace link. Unless a property
 * turns it off, it also writes the span context into the invocation's client context so the called
 * function can continue the trace. processRequest works on the outgoing Request and reads the
 * InvokeRequest model from it. processResponse works only on the Response. Two boolean properties,
 * read once when an instance is built, switch off payload tagging and context injection.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.lambda;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.melravo.trace.common.app.Application;
import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.util.JsonUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import com.melravo.trace.thirdparty.io.opentracing.propagation.Format;
import com.melravo.trace.thirdparty.org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AwsLambdaSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Key names are resolved once and used as keys inside the client context's "custom" map, where
     * they carry the calling application's identity.
     */
    private static final String TRIGGER_DOMAIN_NAME_TAG = MelravoSpanContextKeys.TRIGGER_DOMAIN_NAME.getName();
    private static final String TRIGGER_CLASS_NAME_TAG = MelravoSpanContextKeys.TRIGGER_CLASS_NAME.getName();
    private static final String TRIGGER_OPERATION_NAME_TAG = MelravoSpanContextKeys.TRIGGER_OPERATION_NAME.getName();

    /**
     * The property is read once per instance at construction; the default of false keeps injection
     * on.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.lambda.traceinjection.disable", false);
    /**
     * When true, the invocation payload is never put on a span.
     */
    private final boolean MASK_PAYLOAD = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.lambda.payload.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AWSLambda";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Lambda";
    }


    @Override
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "API";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-Lambda";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // For example, an InvokeRequest for function "orders" names the operation "orders"; any
        // other request type, or an Invoke with a null function name, falls back to
        // "AWSServiceRequest".
        final String functionName = getFunctionName(amazonWebServiceRequest);
        if (functionName != null) {
            return functionName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // Only Invoke calls get the Lambda tags and the context injection; other Lambda operations
        // carry just the operation type tag.
        if (amazonWebServiceRequest instanceof InvokeRequest) {
            InvokeRequest invokeRequest = (InvokeRequest) amazonWebServiceRequest;
            span.setTag("aws.lambda.name", invokeRequest.getFunctionName());
            span.setTag("aws.lambda.qualifier", invokeRequest.getQualifier());
            span.setTag("aws.lambda.invocation.type", invokeRequest.getInvocationType());

            if (!MASK_PAYLOAD && invokeRequest.getPayload() != null) {
                // The payload is tagged as UTF-8 text, and decoding a duplicate leaves the buffer
                // the SDK will send unchanged.
                span.setTag("aws.lambda.invocation.payload", byteBufferToString(invokeRequest.getPayload()));
            }

            if (!DISABLE_TRACE_INJECTION) {
                // Injection has to happen here, before the call is sent, because it rewrites both
                // the model and the outgoing request header.
                injectSpanContextIntoClientContext(span, request, invokeRequest);
            }
        }
    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof InvokeResult) {
            // The service's request id header becomes the single trace link, so this span can be
            // matched to the invoked function's side of the call.
            final String traceLink = response.getHttpResponse().getHeader("x-amzn-RequestId");
            span.setTag("trace.links", Arrays.asList(traceLink));
        }
    }

    /**
     * The client context is base64-encoded JSON. It is decoded into a map, trace keys are added
     * under "custom", and it is re-encoded. The result is then written both to the InvokeRequest
     * and to the X-Amz-Client-Context header of the Request being sent.
     */
    private void injectSpanContextIntoClientContext(
            MelravoSpan span, Request request, InvokeRequest invokeRequest) {
        Map<String, Object> clientContext;
        Base64.Decoder decoder = Base64.getDecoder();

        final String encodedClientContext = invokeRequest.getClientContext();
        // With no client context from the caller, the map starts empty, so only the injected keys
        // are sent.
        if (encodedClientContext == null) {
            clientContext = new HashMap<>();
        } else {
            // A caller-supplied context is parsed, so keys the caller already set survive the
            // round-trip.
            clientContext = JsonUtils.jsonToMap(new String(decoder.decode(encodedClientContext), StandardCharsets.UTF_8));
        }

        // The unchecked cast relies on "custom" holding a JSON object of string values.
        Map<String, String> custom = (Map<String, String>) clientContext.get("custom");
        if (custom == null) {
            custom = new HashMap<>();
            // A newly created map must be put back into the context, or the injected keys would
            // not reach the serialized JSON.
            clientContext.put("custom", custom);
        }

        // The tracer writes its context entries straight into the custom map through the adapter.
        span.getTracer()
                .inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(custom));

        ApplicationInfo applicationInfo = Application.getApplicationInfo();
        if(applicationInfo != null){
            // putIfAbsent keeps any identity values the caller already placed under these keys.
            // The block is skipped entirely when no application info is available.
            custom.putIfAbsent(TRIGGER_DOMAIN_NAME_TAG, applicationInfo.getApplicationDomainName());
            custom.putIfAbsent(TRIGGER_CLASS_NAME_TAG, applicationInfo.getApplicationClassName());
            custom.putIfAbsent(TRIGGER_OPERATION_NAME_TAG, applicationInfo.getApplicationName());
        }

        Base64.Encoder encoder = Base64.getEncoder();
        // The map is re-encoded as JSON, then UTF-8 bytes, then standard base64, which mirrors the
        // decoding above.
        final String newEncodedClientContext =
                encoder.encodeToString(new JSONObject(clientContext).toString().getBytes(StandardCharsets.UTF_8));

        invokeRequest.setClientContext(newEncodedClientContext);

        // The header goes on the Request that is actually sent; setting the model alone only keeps
        // the InvokeRequest consistent with it.
        request.addHeader("X-Amz-Client-Context", newEncodedClientContext);
    }

    private String getFunctionName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof InvokeRequest) {
            return ((InvokeRequest) amazonWebServiceRequest).getFunctionName();
        }

        return null;
    }

    private String byteBufferToString(ByteBuffer bb) {
        // Decode a duplicate so the caller's buffer position stays untouched
        return StandardCharsets.UTF_8.decode(bb.duplicate()).toString();
    }

}
