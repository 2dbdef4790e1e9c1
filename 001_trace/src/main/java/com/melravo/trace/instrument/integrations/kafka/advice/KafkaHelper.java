/*
 * Builds and finishes tracer spans around Kafka sends and polls. The producer span is named after
 * the record's topic and is returned open to the caller. Before the span is returned, the
 * registered interceptors are notified with the record's topic, partition, key and value. The
 * consumer span starts under a default name. finishConsumerSpan later walks the polled records,
 * collects their topics and the span ids extracted from their headers, renames the span when all
 * records share one topic, and finishes it. Both integration switches and the record-unmask flag
 * are read from properties.
 */
package com.melravo.trace.instrument.integrations.kafka.advice;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.instrument.integrations.kafka.ConsumedRecord;
import com.melravo.trace.instrument.integrations.kafka.KafkaHeadersMelravoSpanContextCodec;
import com.melravo.trace.instrument.integrations.kafka.ProducedRecord;
import com.melravo.trace.integrations.kafka.intercept.KafkaInterceptorManager;
import com.melravo.trace.thirdparty.org.apache.kafka.clients.consumer.ConsumerRecord;
import com.melravo.trace.thirdparty.org.apache.kafka.clients.consumer.ConsumerRecords;
import com.melravo.trace.thirdparty.org.apache.kafka.clients.producer.ProducerRecord;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class KafkaHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(KafkaHelper.class);

  public static final String KAFKA_DOMAIN_NAME = "Stream";
  public static final String KAFKA_CLASS_NAME = "Kafka";
  public static final String KAFKA_DEFAULT_PRODUCER_OPERATION_NAME = "send";
  public static final String KAFKA_DEFAULT_CONSUMER_OPERATION_NAME = "poll";
  /**
   * Read once when the class loads. When true, whole produced and consumed records are attached to
   * spans as tags, not just topic and partition.
   */
  public static final boolean UNMASK_RECORD = PropertyUtils.getBooleanProperty(
      "melravo.trace.integrations.kafka.record.unmask", false);


  private KafkaHelper() {
  }

  /**
   * Returns whether the Kafka integration is enabled
   *
   * @return <code>true</code> if the Kafka integration is enabled
   */
  public static boolean isEnabled() {
    // The Kafka-specific switch overrides the global one, and a null result means it is unset. For
    // example, with the Kafka switch unset and the global switch true, the method returns false;
    // with the Kafka switch false, it returns true whatever the global switch says.
    Boolean disabled = PropertyUtils.getBooleanProperty("melravo.trace.integrations.kafka.disable");
    if (disabled != null) {
      return !disabled;
    }

    return !PropertyUtils.getBooleanProperty("melravo.trace.integrations.disable", false);
  }

  /**
   * The caller owns the returned scope and must finish it. This method starts the span but never
   * finishes it.
   */
  public static MelravoScope createAndStartProducerSpan(MelravoTracer tracer, ProducerRecord producerRecord) {
    String operationName = KafkaHelper.KAFKA_DEFAULT_PRODUCER_OPERATION_NAME;
    // Falls back to "send" when the topic is null or has no value.
    if (StringUtils.hasValue(producerRecord.topic())) {
      operationName = producerRecord.topic();
    }

    MelravoScope scope =
        tracer.buildSpan(operationName)
            .withDomainName(KafkaHelper.KAFKA_DOMAIN_NAME)
            .withClassName(KafkaHelper.KAFKA_CLASS_NAME)
            .startActive(false);
    MelravoSpan span = scope.span();

    String topicName = producerRecord.topic();
    if (StringUtils.hasValue(topicName)) {
      span.setOperationName(topicName);
      span.setTag("kafka.topic.name", topicName);
    }

    // Partition is a boxed Integer and is null when the record leaves partition choice to the
    // producer, so the tag is only set when one was given.
    Integer topicPartition = producerRecord.partition();
    if (topicPartition != null) {
      span.setTag("kafka.topic.partition", topicPartition);
    }

    if (KafkaHelper.UNMASK_RECORD) {
      span.setTag("kafka.produced.record", new ProducedRecord(producerRecord));
    }

    // A one-element list holding this span's own id. On the consumer side, finishConsumerSpan
    // gathers span ids from record headers under "trace.links.incoming".
    span.setTag("trace.links", Arrays.asList(span.getId()));
    span.setTag("operation.type", "WRITE");
    span.setTag("topology.vertex", true);

    // Notifies the registered interceptors before the record is sent.
    KafkaInterceptorManager.onBeforeSend(
        producerRecord.topic(),
        producerRecord.partition(),
        producerRecord.key(),
        producerRecord.value());
    return scope;
  }

  /**
   * The name "poll" is provisional. finishConsumerSpan replaces it with the topic when the batch
   * has exactly one topic.
   */
  public static MelravoScope createAndStartConsumerSpan(MelravoTracer tracer) {
    MelravoScope scope =
        tracer.buildSpan(KafkaHelper.KAFKA_DEFAULT_CONSUMER_OPERATION_NAME)
            .withDomainName(KafkaHelper.KAFKA_DOMAIN_NAME)
            .withClassName(KafkaHelper.KAFKA_CLASS_NAME)
            .startActive(false);

    MelravoSpan span = scope.span();
    span.setTag("operation.type", "READ");
    span.setTag("trigger.domainName", KAFKA_DOMAIN_NAME);
    span.setTag("trigger.className", KAFKA_CLASS_NAME);
    return scope;
  }


  /**
   * Ends the span that createAndStartConsumerSpan started. It reads every record in the batch
   * once, and it only finishes the span, leaving the scope for the caller.
   */
  public static void finishConsumerSpan(MelravoSpan span, ConsumerRecords consumerRecords) {
    Iterator<ConsumerRecord> iter = consumerRecords.iterator();
    List<String> traceLinks = new ArrayList<>();
    // A null list marks unmasking as off, so no ConsumedRecord objects are built.
    List<ConsumedRecord> consumedRecords = KafkaHelper.UNMASK_RECORD ? new ArrayList<>() : null;
    Set<String> topics = new HashSet<>();
    while(iter.hasNext()) {
      ConsumerRecord consumerRecord = iter.next();
      topics.add(consumerRecord.topic());
      if (consumedRecords != null) {
        consumedRecords.add(new ConsumedRecord(consumerRecord));
      }

      // Each record's headers are decoded independently, so one batch can link to many producer
      // spans.
      MelravoSpanContext spanContext = span.getTracer().extract(
          KafkaHeadersMelravoSpanContextCodec.FORMAT, consumerRecord.headers());
      // Records with no decodable context, or an empty span id, add no link, so the link list can
      // be shorter than the batch.
      if (spanContext != null && StringUtils.hasValue(spanContext.getSpanId())) {
        traceLinks.add(spanContext.getSpanId());
      }
    }

    // An empty batch or a mixed batch keeps "poll". For example, records from topics A, A and B
    // give a set of size 2, so no rename happens.
    if (topics.size() == 1) {
      span.setOperationName(topics.iterator().next());
    }

    span.setTag("trace.links.incoming", traceLinks);

    if (consumedRecords != null) {
      span.setTag("trigger.data", consumedRecords);
    }

    // The set removes duplicate topics, and its iteration order is unspecified.
    span.setTag("trigger.operationNames", topics);

    span.finish();
  }
}
