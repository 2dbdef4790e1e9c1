/*
 * Instruments AWS SDK v1 SQS calls, naming each span after the queue, which is taken from the last
 * path segment of the request's queue URL. A receive marks its span as a trigger and records the
 * ids, and unless masked the bodies, of the messages received. A single send or a batch send tags
 * the bodies and, unless disabled, injects the span context as string message attributes. The
 * injection goes into each message's attribute map and into the marshalled query parameters, using
 * a per-entry prefix for batches. Responses to sends record the message ids as outgoing trace
 * links. Two properties, read once per instance, switch off body tagging and injection.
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
import com.melravo.trace.thirdparty.io.opentracing.propagation.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AwsSQSSDKRequestProcessor implements AwsSDKRequestProcessor {

    /**
     * Read once at construction; the default of false keeps injection on.
     */
    private final boolean DISABLE_TRACE_INJECTION = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.sqs.traceinjection.disable", false);
    /**
     * When true, message bodies are put neither on send spans nor on receive spans as trigger
     * data.
     */
    private final boolean MASK_MESSAGE = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.sqs.message.mask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonSQS";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-SQS";
    }


    @Override
    public String getDomainName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "Messaging";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest amazonWebServiceRequest) {
        return "AWS-SQS";
    }

    @Override
    public String getOperationName(AmazonWebServiceRequest amazonWebServiceRequest) {
        // A queue URL ending in "/123/jobs" gives the operation name "jobs". Request types that
        // getQueueName does not handle fall back to "AWSServiceRequest".
        final String queueName = getQueueName(amazonWebServiceRequest);
        if (queueName != null) {
            return queueName;
        }

        return "AWSServiceRequest";
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        // A receive span stands for the messages that arrive, so it is tagged as a trigger with
        // the queue as its only operation name.
        if (amazonWebServiceRequest instanceof ReceiveMessageRequest) {
            String queueName = getQueueName(amazonWebServiceRequest);
            span.setTag("aws.sqs.queue.name", queueName);

            // These literals match what getDomainName and getClassName return for this service.
            span.setTag("trigger.domainName","Messaging");
            span.setTag("trigger.className","AWS-SQS");
            span.setTag("trigger.operationNames", Arrays.asList(queueName));

        } else if (amazonWebServiceRequest instanceof SendMessageRequest) {
            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));
            if (!MASK_MESSAGE) {
                span.setTag("aws.sqs.message", ((SendMessageRequest) amazonWebServiceRequest).getMessageBody());
            }

            if (!DISABLE_TRACE_INJECTION) {
                // An empty prefix is used because a single send's attributes are top-level
                // "MessageAttribute.N" parameters.
                injectSpanContextIntoMessageAttributes(span, request, ((SendMessageRequest) amazonWebServiceRequest).getMessageAttributes(), "");
            }

        } else if (amazonWebServiceRequest instanceof SendMessageBatchRequest) {
            // The entries list is read once and used both for the body tags and for the injection
            // loop, so both follow the same order.
            List<SendMessageBatchRequestEntry> entries = ((SendMessageBatchRequest) amazonWebServiceRequest).getEntries();

            span.setTag("aws.sqs.queue.name", getQueueName(amazonWebServiceRequest));

            if (!MASK_MESSAGE) {
                List<String> messages = new ArrayList<>(entries.size());
                for (SendMessageBatchRequestEntry entry : entries) {
                    messages.add(entry.getMessageBody());
                }
                // The bodies are tagged as one list, in entry order.
                span.setTag("aws.sqs.messages", messages);
            }

            if (!DISABLE_TRACE_INJECTION) {
                // Entries are numbered from 1 in list order to match the
                // "SendMessageBatchRequestEntry.N." prefix of the marshalled parameters.
                int entryIndex = 1;
                for (SendMessageBatchRequestEntry entry : entries) {
                    // Every entry receives the same span context. Each entry is checked against
                    // the attribute limit and numbered on its own, so one full entry does not stop
                    // injection into the others.
                    injectSpanContextIntoMessageAttributes(span, request, entry.getMessageAttributes(), "SendMessageBatchRequestEntry." + (entryIndex++) + ".");
                }
            }
        } else if (amazonWebServiceRequest instanceof DeleteMessageRequest) {
            // Deletes get only the queue name; nothing is injected into them.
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

            // A null list doubles as the masking flag inside the loop below.
            List<String> messages = MASK_MESSAGE ? null : new ArrayList<>(messageList.size());
            List<String> traceLinks = new ArrayList<>(messageList.size());

            for (Message message : messageList) {
                if (messages != null) {
                    messages.add(message.getBody());
                }
                // Message ids are recorded as incoming links even when bodies are masked.
                traceLinks.add(message.getMessageId());
            }

            if (messages != null) {
                // Received bodies are tagged as the trigger data for this span.
                span.setTag("trigger.data", messages);
            }
            // An empty receive still sets the tag, with an empty list.
            span.setTag("trace.links.incoming", traceLinks);
        } else if (amazonWebServiceResponse instanceof SendMessageResult) {
            span.setTag("trace.links", Arrays.asList(((SendMessageResult) amazonWebServiceResponse).getMessageId()));
        } else if (amazonWebServiceResponse instanceof SendMessageBatchResult) {
            // Only successfully sent entries contribute ids, so failed entries get no trace link.
            List<SendMessageBatchResultEntry> sendMessageBatchResults = ((SendMessageBatchResult) amazonWebServiceResponse).getSuccessful();
            List<String> traceLinks = new ArrayList<>(sendMessageBatchResults.size());
            for (SendMessageBatchResultEntry sendMessageBatchResult : sendMessageBatchResults) {
                traceLinks.add(sendMessageBatchResult.getMessageId());
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    /**
     * Works like the SNS version, but the query keys use the singular "MessageAttribute" form
     * behind an optional entry prefix. For example, with batch entry 2 and one existing attribute,
     * the first new key is written as "SendMessageBatchRequestEntry.2.MessageAttribute.2.Name".
     */
    private void injectSpanContextIntoMessageAttributes(MelravoSpan span, Request request, Map<String, MessageAttributeValue> messageAttributes, String messageAttributePrefix) {
        // The first free attribute number for this message, one past its existing attributes.
        int messageAttributesListIndex = messageAttributes.size() + 1;
        // The marshaller numbered the present attributes from 1 in this order.
        List<String> marshalledNames = new ArrayList<>(messageAttributes.keySet());

        Map<String, String> attributes = new HashMap<>();
        // The trace keys go into a separate map first, so they can be counted before anything is
        // touched.
        span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
        // A message carries at most 10 attributes; one that would go over them is sent without the
        // trace context, as the service would reject it.
        Set<String> names = new HashSet<>(marshalledNames);
        names.addAll(attributes.keySet());
        // The limit applies per message. When it would be exceeded, neither the model nor the
        // parameters are changed.
        if (names.size() > 10) {
            return;
        }

        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // The model map is updated so the request object reflects the injected values; put
            // replaces a same-named value.
            messageAttributes.put(e.getKey(), new MessageAttributeValue()
                    .withDataType("String")
                    .withStringValue(e.getValue()));
        }

        for (Map.Entry<String, String> e : attributes.entrySet()) {
            // A name already present (e.g. from an earlier send of the same request) keeps its
            // number and gets the new value there, as a second attribute of that name fails the send.
            int marshalledIndex = marshalledNames.indexOf(e.getKey()) + 1;
            if (marshalledIndex > 0) {
                // Writing a one-element list sets the value at the existing entry number instead
                // of adding a second value.
                request.getParameters().put(messageAttributePrefix + "MessageAttribute." + marshalledIndex + ".Value.StringValue", Arrays.asList(e.getValue()));
                continue;
            }
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Name", e.getKey());
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.DataType", "String");
            request.addParameter(messageAttributePrefix + "MessageAttribute." + messageAttributesListIndex + ".Value.StringValue", e.getValue());

            // Only appended keys advance the counter, so new entries stay numbered consecutively.
            messageAttributesListIndex++;
        }
    }

    /**
     * Returns null for any other request type, so getOperationName falls back and no queue name is
     * derived.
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

        // Takes the text after the last slash; with no slash, lastIndexOf gives -1 and the whole
        // string is returned.
        return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
    }
}
