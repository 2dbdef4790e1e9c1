/*
 * Traces SQS calls made through the SDK. processRequest tags the queue name for receive, send,
 * batch send, delete and batch delete. It also marks a receive as a messaging trigger, and for
 * sends it optionally records the bodies and injects the span's trace context as string message
 * attributes. The injection goes into both the model objects and the already marshalled request
 * parameters. processResponse links the span to messages: receive results give incoming message
 * ids and, optionally, bodies, while send results give outgoing ids. Body capture and injection
 * are each switched off by a property that is read once per instance and defaults to false.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.sqs;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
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

public class AwsSQSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read when the processor is constructed; when true, single and batch sends carry no trace
     * context attributes.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty(
            "melravo.trace.integrations.aws.sqs.traceinjection.disable", false);

    /**
     * When true, send bodies are not tagged on requests, and received bodies are not tagged on
     * responses.
     */
    private final boolean MASK_MESSAGE = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.sqs.message.mask",
            false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSQS";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SQS";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-SQS";
    }

    /**
     * The name comes from the queue URL for the five handled request types; anything else, or a
     * null name, falls back to the fixed name.
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String queueName = getQueueName(request);
        if (queueName != null) {
            return queueName;
        }
        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));
        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            String queueName = getQueueName(amazonWebServiceRequest);
            // The queue name can be null when the URL is missing, in which case the trigger list
            // below holds a single null.
            span.setTag("aws.sqs.queue.name", queueName);
            // These three tags mark the receiving span as triggered by messaging on this queue,
            // using the same domain and class this processor reports.
            span.setTag("trigger.domainName", "Messaging");
            span.setTag("trigger.className", "AWS-SQS");
            span.setTag("trigger.operationNames", Arrays.asList(queueName));
        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sqs.message", ((SendMessageRequest) amazonWebServiceRequest).getMessageBody());
            }
            if (!DISABLE_TRACE_INJECTION) {
                // A single send uses an empty prefix, so its parameters are top-level
                // 'MessageAttribute.N...' keys.
                injectSpanContextIntoMessageAttributes(span, request, ((SendMessageRequest) amazonWebServiceRequest).getMessageAttributes(), "");
            }
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            SendMessageBatchRequest sendMessageBatchRequest = (SendMessageBatchRequest) amazonWebServiceRequest;
            List<SendMessageBatchRequestEntry> entries = sendMessageBatchRequest.getEntries();
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.getMessageBody());
                }
                span.setTag("aws.sqs.messages", messages);
            }
            if (!DISABLE_TRACE_INJECTION) {
                // Entries are numbered from 1 in list order, so the second entry's keys go under
                // 'SendMessageBatchRequestEntry.2.MessageAttribute...'.
                int entryIndex = 1;
                for (SendMessageBatchRequestEntry entry : entries) {
                    // Each entry is checked against its own 10-attribute limit, so an entry that
                    // is already full skips injection without affecting the others.
                    injectSpanContextIntoMessageAttributes(span, request, entry.getMessageAttributes(), "SendMessageBatchRequestEntry." + (entryIndex++) + ".");
                }
            }
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
        }
    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof ReceiveMessageResult) {
            List<Message> messageList = ((ReceiveMessageResult) amazonWebServiceResponse).getMessages();
            // A null list stands for masking, so bodies are neither collected in the loop nor
            // tagged afterwards.
            List<String> messages = MASK_MESSAGE ? null : new ArrayList<>(messageList.size());
            List<String> traceLinks = new ArrayList<>(messageList.size());
            for (Message message : messageList) {
                if (messages != null) {
                    messages.add(message.getBody());
                }
                traceLinks.add(message.getMessageId());
            }
            if (messages != null) {
                span.setTag("trigger.data", messages);
            }
            // Ids are tagged whether or not masking is on; a receive that returned no messages
            // tags an empty list.
            span.setTag("trace.links.incoming", traceLinks);
        } else if (amazonWebServiceResponse instanceof SendMessageResult) {
            span.setTag("trace.links", Arrays.asList(((SendMessageResult) amazonWebServiceResponse).getMessageId()));
        } else if (amazonWebServiceResponse instanceof SendMessageBatchResult) {
            // Only the successful entries are read, so failed entries produce no links.
            List<SendMessageBatchResultEntry> sendMessageBatchResults = ((SendMessageBatchResult) amazonWebServiceResponse).getSuccessful();
            List<String> traceLinks = new ArrayList<>(sendMessageBatchResults.size());
            for (SendMessageBatchResultEntry sendMessageBatchResult : sendMessageBatchResults) {
                traceLinks.add(sendMessageBatchResult.getMessageId());
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private void injectSpanContextIntoMessageAttributes(MelravoSpan span, Request request,
                                                        Map<String, MessageAttributeValue> messageAttributes, String messageAttributePrefix) {
        // With the prefix 'SendMessageBatchRequestEntry.2.' and 1 existing attribute, new keys
        // start at 'SendMessageBatchRequestEntry.2.MessageAttribute.2'.
        int messageAttributesListIndex = messageAttributes.size() + 1;
        // The marshaller numbered the present attributes from 1 in this order.
        List<String> marshalledNames = new ArrayList<>(messageAttributes.keySet());
        Map<String, String> attributes = new HashMap<>();
        // The tracer fills this map with its propagation keys through the adapter, and each key
        // becomes an attribute name.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
        // A message carries at most 10 attributes; one that would go over them is sent without the
        // trace context, as the service would reject it.
        Set<String> names = new HashSet<>(marshalledNames);
        // Names are counted once each: 8 user attributes plus 3 new keys make 11 and skip
        // injection, while 8 plus 2 new keys make 10 and proceed.
        names.addAll(attributes.keySet());
        if (names.size() > 10) {
            return;
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // Putting into the model map overwrites any user attribute with the same key, and the
            // parameters below give that key's numbered entry the new value.
            messageAttributes.put(e.getKey(), new MessageAttributeValue().withDataType("String").withStringValue(e.getValue()));
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // A name already present (e.g. from an earlier send of the same request) keeps its
            // number and gets the new value there, as a second attribute of that name fails the send.
            int marshalledIndex = marshalledNames.indexOf(e.getKey()) + 1;
            if (marshalledIndex > 0) {
                // Replaces the value list of that entry's string value under the same prefix; the
                // entry's name and data type parameters are left unchanged.
                request.getParameters().put(messageAttributePrefix + "MessageAttribute." + marshalledIndex + ".Value.StringValue", Arrays.asList(e.getValue()));
                continue;
            }
            // Writes the name, type and value under the next free number, then advances it so the
            // next new key takes the following slot.
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.DataType", "String");
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.StringValue", e.getValue());
            messageAttributesListIndex += 1;
        }
    }

    /**
     * Only the five handled request types yield a name; any other type gives null, as does a
     * handled request whose queue URL is null.
     */
    private String getQueueName(AmazonWebServiceRequest amazonWebServiceRequest) {

        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            return getQueueName(((ReceiveMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            return getQueueName(((SendMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            return getQueueName(((SendMessageBatchRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            return getQueueName(((DeleteMessageRequest) amazonWebServiceRequest).getQueueUrl());
        } else if (amazonWebServiceRequest instanceof DeleteMessageBatchRequest) {
            return getQueueName(((DeleteMessageBatchRequest) amazonWebServiceRequest).getQueueUrl());
        }

        return null;
    }

    private String getQueueName(String queueUrl) {
        if (queueUrl == null) {
            return null;
        }
        // Keeps the last path segment of the queue URL, so a URL ending in '/123/orders' gives
        // 'orders'. A URL that ends in a slash gives an empty name.
        return queueUrl.substring(queueUrl.lastIndexOf('/') + 1);
    }

}
