/*
 * Tags spans for SQS calls made through the AWS SDK v2 and carries the trace context in the
 * attributes of sent messages. processRequest branches on the request type. Receives also get
 * trigger tags that name the queue. Single and batch sends record message bodies unless masked
 * and, unless injection is disabled, give each message a writable attribute map holding the trace
 * headers. Deletes record only the queue. processResponse records the received bodies and ids, or
 * the ids of sent messages, as links, and queue names are cut from the queue URL and also name the
 * span.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v2_2.sqs;

import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;

import io.opentracing.propagation.Format;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse;
import software.amazon.awssdk.services.sqs.model.SendMessageBatchResultEntry;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageResponse;

public class AwsSQSSDK2RequestProcessor implements AwsSDK2RequestProcessor {

  /**
   * Both flags are fixed when the instance is constructed, since they are instance field
   * initialisers.
   */
  private final boolean DISABLE_TRACE_INJECTION = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.sqs.traceinjection.disable", false);
  private final boolean MASK_MESSAGE = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.sqs.message.mask", false);

  @Override
  public String getAwsServiceName() {
    return "sqs";
  }

  @Override
  public String getNormalizedAwsServiceName() {
    return "AWS-SQS";
  }

  @Override
  public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
    return "Messaging";
  }

  @Override
  public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
    return getNormalizedAwsServiceName();
  }

  @Override
  public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
    // Only the five request types handled by getQueueName can supply a name; any other request, or
    // one with no queue URL, falls back to AWSServiceRequest.
    String operation = getQueueName(request);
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

    // A receive marks the span as a trigger whose domain and class match getDomainName and the
    // normalized service name, with the queue as its single operation name.
    if (request instanceof ReceiveMessageRequest) {
      String queueName = getQueueName(request);
      span.setTag("aws.sqs.queue.name", queueName);
      span.setTag("trigger.domainName", "Messaging");
      span.setTag("trigger.className", "AWS-SQS");
      // This is a one-element list even when the queue name is null.
      span.setTag("trigger.operationNames", Arrays.asList(queueName));
    } else if (request instanceof SendMessageRequest) {
      span.setTag("aws.sqs.queue.name", getQueueName(request));
      if (!MASK_MESSAGE) {
        span.setTag("aws.sqs.message", ((SendMessageRequest) request).messageBody());
      }

      // The && skips injection when the copy failed, and the accessor is read only after the swap,
      // so the headers go into the copied map.
      if (!DISABLE_TRACE_INJECTION && makeMessageAttributesWritable(request)) {
        injectSpanContextIntoMessageAttributes(span, request, ((SendMessageRequest) request).messageAttributes());
      }
    } else if (request instanceof SendMessageBatchRequest) {
      SendMessageBatchRequest sendMessageBatchRequest = (SendMessageBatchRequest) request;
      List<SendMessageBatchRequestEntry> entries = sendMessageBatchRequest.entries();

      span.setTag("aws.sqs.queue.name", getQueueName(request));

      if (!MASK_MESSAGE) {
        // Bodies are collected in entry order, one per entry, and an empty batch gives an empty
        // list.
        List<String> messages = new ArrayList<>(entries.size());
        for (SendMessageBatchRequestEntry entry : entries) {
          messages.add(entry.messageBody());
        }
        span.setTag("aws.sqs.messages", messages);
      }

      // Each entry gets its own copy and its own injection, so every entry carries the span's
      // context. An entry whose copy fails, or whose attributes would pass 10, is sent without it,
      // while the other entries still get it.
      if (!DISABLE_TRACE_INJECTION) {
        for (SendMessageBatchRequestEntry entry : entries) {
          if (makeMessageAttributesWritable(entry)) {
            injectSpanContextIntoMessageAttributes(span, request, entry.messageAttributes());
          }
        }
      }
    } else if (request instanceof DeleteMessageRequest) {
      // For deletes only the queue name is tagged, and nothing is injected.
      span.setTag("aws.sqs.queue.name", getQueueName(request));
    } else if (request instanceof DeleteMessageBatchRequest) {
      span.setTag("aws.sqs.queue.name", getQueueName(request));
    }
  }

  @Override
  public void processResponse(MelravoSpan span,
      SdkRequest request,
      SdkResponse response,
      SdkHttpResponse httpResponse,
      ExecutionAttributes executionAttributes) {

    if (response instanceof ReceiveMessageResponse) {
      List<Message> messageList = ((ReceiveMessageResponse) response).messages();
      // This is null when masking is on, and the null then skips both the collection of bodies and
      // the trigger.data tag.
      List<String> messages = !MASK_MESSAGE ? new ArrayList<>(messageList.size()) : null;
      List<String> traceLinks = new ArrayList<>(messageList.size());
      for (Message m : messageList) {
        if (messages != null) {
          messages.add(m.body());
        }
        // Message ids are collected even when bodies are masked, and they are tagged as incoming
        // links; an empty receive gives an empty list.
        traceLinks.add(m.messageId());
      }
      if (messages != null) {
        span.setTag("trigger.data", messages);
      }
      span.setTag("trace.links.incoming", traceLinks);
    } else if (response instanceof SendMessageResponse) {
      span.setTag("trace.links", Arrays.asList(((SendMessageResponse) response).messageId()));
    } else if (response instanceof SendMessageBatchResponse) {
      // Only entries the service reports as successful carry ids, so failed entries add no link.
      List<SendMessageBatchResultEntry> sendMessageBatchResults = ((SendMessageBatchResponse) response).successful();
      List<String> traceLinks = new ArrayList<>(sendMessageBatchResults.size());
      for (SendMessageBatchResultEntry m : sendMessageBatchResults) {
        traceLinks.add(m.messageId());
      }
      span.setTag("trace.links", traceLinks);
    }
  }

  private void injectSpanContextIntoMessageAttributes(MelravoSpan span, SdkRequest request, Map<String, MessageAttributeValue> messageAttributes) {

    Map<String, String> attributes = new HashMap<>();
    // The headers are written to a separate map first, so the limit below is checked before the
    // message's attributes change.
    span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
    // A message carries at most 10 attributes; one that would go over them is sent without the
    // trace context, as the service would reject it.
    Set<String> names = new HashSet<>(messageAttributes.keySet());
    // Names are merged as a set, so a header already present counts once; e.g. 9 own attributes
    // plus 2 new headers gives 11 and skips injection, while 9 plus 1 gives 10 and injects.
    names.addAll(attributes.keySet());
    if (names.size() > 10) {
      return;
    }
    // Each header becomes a String-typed attribute, replacing any attribute of the same name.
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      messageAttributes.put(e.getKey(),
          MessageAttributeValue
              .builder()
              .dataType("String")
              .stringValue(e.getValue())
              .build());
    }
  }

  /**
   * Replaces the final messageAttributes field of a request or batch entry with a HashMap copy (an
   * accessible final instance field can be set); returns false if reflection is refused.
   */
  @SuppressWarnings("unchecked")
  private boolean makeMessageAttributesWritable(Object obj) {
    try {
      Field f = obj.getClass().getDeclaredField("messageAttributes");
      f.setAccessible(true);
      Map<String, MessageAttributeValue> value = (Map<String, MessageAttributeValue>) f.get(obj);
      f.set(obj, new HashMap<>(value));
      return true;
    } catch (NoSuchFieldException | IllegalAccessException ignored) {
      return false;
    }
  }

  private String getQueueName(SdkRequest request) {
    // Each handled type reads its own queueUrl, and the chain returns null for every other type.
    if (request instanceof ReceiveMessageRequest) {
      String queueUrl = ((ReceiveMessageRequest) request).queueUrl();
      return getQueueName(queueUrl);
    }
    if (request instanceof SendMessageRequest) {
      String queueUrl = ((SendMessageRequest) request).queueUrl();
      return getQueueName(queueUrl);
    }
    if (request instanceof SendMessageBatchRequest) {
      String queueUrl = ((SendMessageBatchRequest) request).queueUrl();
      return getQueueName(queueUrl);
    }
    if (request instanceof DeleteMessageRequest) {
      String queueUrl = ((DeleteMessageRequest) request).queueUrl();
      return getQueueName(queueUrl);
    }
    if (request instanceof DeleteMessageBatchRequest) {
      String queueUrl = ((DeleteMessageBatchRequest) request).queueUrl();
      return getQueueName(queueUrl);
    }
    return null;
  }

  private String getQueueName(String queueUrl) {
    if (queueUrl == null) {
      return null;
    }
    // This keeps the text after the last slash, so host/account/orders gives orders. A value with
    // no slash is returned whole, because lastIndexOf gives -1, and a trailing slash gives an
    // empty name.
    return queueUrl.substring(queueUrl.lastIndexOf("/") + 1);
  }
}
