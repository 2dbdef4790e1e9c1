/*
 * Tags spans for SNS calls made through the AWS SDK v2 and, for publishes, carries the trace
 * context inside the message attributes. processRequest tags the operation type for every request.
 * For a PublishRequest it adds the topic name and, unless masked, the message body. Unless
 * injection is disabled, it then swaps the request's attribute map for a writable copy and adds
 * the injected trace headers to it as String attributes. processResponse records the returned
 * message id as the span's trace link, and the topic name, cut from the topic ARN, also names the
 * span.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v2_2.sns;

import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.codec.impl.Map2TextMapAdapter;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;

import io.opentracing.propagation.Format;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.sns.model.MessageAttributeValue;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;

public class AwsSNSSDK2RequestProcessor implements AwsSDK2RequestProcessor {

  /**
   * Both flags are fixed when the instance is constructed, since they are instance field
   * initialisers.
   */
  private final boolean DISABLE_TRACE_INJECTION = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.sns.traceinjection.disable", false);
  private final boolean MASK_MESSAGE = PropertyUtils
      .getBooleanProperty("melravo.trace.integrations.aws.sns.message.mask", false);

  @Override
  public String getAwsServiceName() {
    return "sns";
  }

  @Override
  public String getNormalizedAwsServiceName() {
    return "AWS-SNS";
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
    // This falls back to AWSServiceRequest for any request other than a publish that gives a topic
    // ARN.
    String operation = getTopicName(request);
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

    if (request instanceof PublishRequest) {

      String topicName = getTopicName(request);
      // The topic name is null when the publish gives no topic ARN.
      span.setTag("aws.sns.topic.name", topicName);

      if (!MASK_MESSAGE) {
        span.setTag("aws.sns.message", ((PublishRequest) request).message());
      }

      // The && skips injection when the copy failed, and the accessor is called only after the
      // swap, so injection writes into the copied map rather than the one it replaced.
      if (!DISABLE_TRACE_INJECTION && makeMessageAttributesWritable(request)) {
        injectSpanContextIntoMessageAttributes(span, ((PublishRequest) request).messageAttributes());
      }
    }
  }

  @Override
  public void processResponse(MelravoSpan span,
      SdkRequest request,
      SdkResponse response,
      SdkHttpResponse httpResponse,
      ExecutionAttributes executionAttributes) {

    if (response instanceof PublishResponse) {
      span.setTag("trace.links", Arrays.asList(((PublishResponse) response).messageId()));
    }
  }

  private void injectSpanContextIntoMessageAttributes(MelravoSpan span, Map<String, MessageAttributeValue> messageAttributes) {
    Map<String, String> attributes = new HashMap<>();
    // The tracer writes its headers into a separate map first, so the limit can be checked before
    // anything is added to the message.
    span.getTracer().inject(span.context(), Format.Builtin.TEXT_MAP, new Map2TextMapAdapter(attributes));
    // A message carries at most 10 attributes; one that would go over them is sent without the
    // trace context, as the service would reject it.
    Set<String> names = new HashSet<>(messageAttributes.keySet());
    // A header name that the message already uses counts once; e.g. 8 attributes plus 3 headers,
    // one of them already present, gives 10, which is still allowed.
    names.addAll(attributes.keySet());
    if (names.size() > 10) {
      return;
    }
    // Each header becomes a String-typed attribute, replacing any existing attribute of the same
    // name.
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
   * Replaces the final messageAttributes field with a HashMap copy so entries can be added (an
   * accessible final instance field can be set); returns false if reflection is refused.
   */
  private boolean makeMessageAttributesWritable(Object obj) {
    try {
      Field f = obj.getClass().getDeclaredField("messageAttributes");
      f.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<String, MessageAttributeValue> value = (Map<String, MessageAttributeValue>) f.get(obj);
      f.set(obj, new HashMap<>(value));
      return true;
    } catch (NoSuchFieldException | IllegalAccessException ignored) {
      return false;
    }
  }

  private String getTopicName(SdkRequest request) {
    if (request instanceof PublishRequest) {
      String topicArn = ((PublishRequest) request).topicArn();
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
    // This keeps the text after the last colon, so arn:aws:sns:region:account:orders gives orders;
    // a value with no colon is returned whole, because lastIndexOf gives -1 and the substring
    // starts at 0.
    return topicArn.substring(topicArn.lastIndexOf(":") + 1);
  }

}
