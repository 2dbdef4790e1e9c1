/*
 * Traces SNS calls made through the SDK. It names the span after the topic. For a publish it tags
 * the topic and, optionally, the message body, and it writes the span's trace context into the
 * outgoing call as extra string message attributes. On the response it records the returned
 * message id as a trace link. Injection runs on the already marshalled Request, so it updates both
 * the model's attribute map and the numbered request parameters. Two flags turn off body capture
 * and injection; each is read once per instance from a property and defaults to false.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.sns;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;

import io.opentracing.propagation.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AwsSNSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read when the processor is constructed; when true, publishes go out without any trace
     * context attributes.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "melravo.trace.integrations.aws.sns.traceinjection.disable", false);

    /**
     * When true, the publish message body is never copied into a span tag.
     */
    private final boolean MASK_MESSAGE = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.sns.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSNS";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SNS";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-SNS";
    }

    /**
     * Only a publish that carries a topic ARN gets a topic-based name; every other request, and a
     * publish without a topic ARN, gets the fixed fallback name.
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String topicName = getTopicName(request);
        if (topicName != null) {
            return topicName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));
        if (amazonWebServiceRequest instanceof PublishRequest) {
            String topicName = getTopicName(amazonWebServiceRequest);
            // The topic name is null here when the publish has no topic ARN.
            span.setTag("aws.sns.topic.name", topicName);
            if (!MASK_MESSAGE) {
                span.setTag("aws.sns.message", ((PublishRequest) amazonWebServiceRequest).getMessage());
            }
            if (!DISABLE_TRACE_INJECTION) {
                injectSpanContextIntoMessageAttributes(span, request, ((PublishRequest) amazonWebServiceRequest).getMessageAttributes());
            }
        }
    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof PublishResult) {
            // The single id is wrapped in a list, so the tag has the same list form as the
            // multi-id links written for SQS batches.
            span.setTag("trace.links", Arrays.asList(((PublishResult) amazonWebServiceResponse).getMessageId()));
        }
    }

    private void injectSpanContextIntoMessageAttributes(MelravoSpan span, Request request,
                                                        Map<String, MessageAttributeValue> messageAttributes) {
        // New attributes are numbered after the existing ones: with 3 present, the first added key
        // becomes entry 4.
        int messageAttributesListIndex = messageAttributes.size() + 1;
        // The marshaller numbered the present attributes from 1 in this order.
        List<String> marshalledNames = new ArrayList<>(messageAttributes.keySet());
        Map<String, String> attributes = new HashMap<>();
        // The tracer writes its propagation keys and values into this plain map through the
        // adapter, and each key becomes an attribute name.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
        // A message carries at most 10 attributes; one that would go over them is sent without the
        // trace context, as the service would reject it.
        Set<String> names = new HashSet<>(marshalledNames);
        // Names are counted once each, so a key that is already present adds nothing. With 9 user
        // attributes, 2 new keys make 11 and injection is skipped; 1 new key plus 1 existing key
        // makes 10 and it proceeds.
        names.addAll(attributes.keySet());
        if (names.size() > 10) {
            return;
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Copies the injected keys into the request object's own attribute map, replacing any
            // same-named user attribute. This is what makes them count as present on a later
            // publish of the same request object.
            messageAttributes.put(e.getKey(), new MessageAttributeValue().withDataType("String").withStringValue(e.getValue()));
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // A name already present (e.g. from an earlier publish of the same request) keeps its
            // number and gets the new value there, as a second attribute of that name fails the publish.
            int marshalledIndex = marshalledNames.indexOf(e.getKey()) + 1;
            if (marshalledIndex > 0) {
                // Replaces the whole value list of that entry's string value; the entry's name and
                // data type parameters stay as they were.
                request.getParameters().put("MessageAttributes.entry." + marshalledIndex + ".Value.StringValue", Arrays.asList(e.getValue()));
                continue;
            }
            // Writes the name, type and value under the next free number, then advances it so the
            // next new key takes the following slot.
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.DataType", "String");
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.StringValue", e.getValue());
            messageAttributesListIndex += 1;
        }
    }

    /**
     * Only publish requests yield a topic; any other request type gives null.
     */
    private String getTopicName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PublishRequest) {
            String topicArn = ((PublishRequest) amazonWebServiceRequest).getTopicArn();
            if (topicArn != null) {
                return getTopicName(topicArn);
            }
        }
        return null;
    }

    private String getTopicName(String topicArn) {
        if (topicArn == null) {
            return null;
        }
        // Keeps the text after the last colon, so an ARN ending in ':orders' gives 'orders'. A
        // string with no colon is returned whole, because lastIndexOf gives -1.
        return topicArn.substring(topicArn.lastIndexOf(':') + 1);
    }

}
