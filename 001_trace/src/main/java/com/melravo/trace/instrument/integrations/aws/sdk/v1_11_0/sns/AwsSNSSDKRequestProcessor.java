/*
 * Instruments AWS SDK v1 SNS calls, naming each span after the topic taken from the publish
 * request's topic ARN. For Publish, it tags the topic and message and, unless disabled, injects
 * the span context as string message attributes. The injection updates two places: the
 * PublishRequest's attribute map and the already marshalled query parameters on the outgoing
 * Request. processResponse records the published message id as the trace link. Two properties,
 * read once per instance, switch off message tagging and injection.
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
import com.melravo.trace.thirdparty.io.opentracing.propagation.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AwsSNSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read once at construction; the default of false keeps injection on.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.sns.traceinjection.disable", false);
    /**
     * When true, the message body is never put on a span.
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
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-SNS";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // For a topic ARN ending in ":alerts", the operation name is "alerts". Requests that are
        // not a publish, or that have a null ARN, fall back to "AWSServiceRequest".
        final String topicName = getTopicName(amazonWebServiceRequest);
        if (topicName != null) {
            return topicName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // Only Publish gets the topic, message and injection; every other SNS operation carries
        // just the operation type tag.
        if (amazonWebServiceRequest instanceof PublishRequest) {
            final String topicName = getTopicName(amazonWebServiceRequest);
            span.setTag("aws.sns.topic.name", topicName);

            if (!MASK_MESSAGE) {
                span.setTag("aws.sns.message", ((PublishRequest) amazonWebServiceRequest).getMessage());
            }

            if (!DISABLE_TRACE_INJECTION) {
                // The request's own attribute map is passed in and is changed in place.
                injectSpanContextIntoMessageAttributes(span, request, ((PublishRequest) amazonWebServiceRequest).getMessageAttributes());
            }
        }

    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof PublishResult) {
            // The id of the published message is the link a consumer's span can be matched on.
            span.setTag("trace.links", Arrays.asList(((PublishResult) amazonWebServiceResponse).getMessageId()));
        }
    }

    private void injectSpanContextIntoMessageAttributes(MelravoSpan span, Request request, Map<String, MessageAttributeValue> messageAttributes) {
        // This is the next free entry number: with 2 existing attributes, the first new one is
        // written as entry 3.
        int messageAttributesListIndex = messageAttributes.size() + 1;
        // The marshaller numbered the present attributes from 1 in this order.
        List<String> marshalledNames = new ArrayList<>(messageAttributes.keySet());

        // The trace keys go into a plain map first, so they can be counted against the limit
        // before anything is changed.
        Map<String, String> attributes = new HashMap<>();
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
        // A message carries at most 10 attributes; one that would go over them is sent without the
        // trace context, as the service would reject it.
        Set<String> names = new HashSet<>(marshalledNames);
        // The set union counts a trace key that is already an attribute only once. For example, 8
        // existing attributes plus 3 trace keys, one of them already present, gives 10 and
        // proceeds, while 9 plus 2 new keys gives 11 and returns with nothing changed.
        names.addAll(attributes.keySet());
        if (names.size() > 10) {
            return;
        }

        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // The model map is updated too, so the PublishRequest reflects the injected values;
            // put replaces a same-named value.
            messageAttributes.put(e.getKey(), new MessageAttributeValue()
                    .withDataType("String")
                    .withStringValue(e.getValue()));
        }

        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // SNS query format: MessageAttributes.entry.N.Name plus Value.DataType and
            // Value.StringValue.
            // A name already present (e.g. from an earlier publish of the same request) keeps its
            // number and gets the new value there, as a second attribute of that name fails the publish.
            int marshalledIndex = marshalledNames.indexOf(e.getKey()) + 1;
            if (marshalledIndex > 0) {
                // Writing the key with a one-element list sets the value at the existing entry
                // number instead of adding a second value.
                request.getParameters().put("MessageAttributes.entry." + marshalledIndex + ".Value.StringValue", Arrays.asList(e.getValue()));
                continue;
            }
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.DataType", "String");
            request.addParameter("MessageAttributes.entry." + messageAttributesListIndex + ".Value.StringValue", e.getValue());

            // Only appended keys advance the counter, so new entries stay numbered consecutively.
            messageAttributesListIndex++;
        }
    }

    private String getTopicName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PublishRequest) {
            final String topicArn = ((PublishRequest) amazonWebServiceRequest).getTopicArn();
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

        // Takes the text after the last colon; with no colon, lastIndexOf gives -1 and the whole
        // string is returned.
        return topicArn.substring(topicArn.lastIndexOf(":") + 1);
    }
}
