/*
 * Tags spans for Firehose calls made through the AWS SDK v2 and builds trace links that tie a sent
 * record to its delivery. processRequest runs before the call and tags the delivery stream name,
 * plus the raw record bytes when the unmask property is on. processResponse runs after it and, for
 * PutRecord and PutRecordBatch, turns each record into links through generateTraceLinks. Each link
 * joins the region, the stream name, a whole-second timestamp taken from the response Date header
 * and an MD5 hash of the record bytes, so a record can be matched by its content and its time.
 * Other request types get only the operation type tag.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v2_2.firehose;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import software.amazon.awssdk.awscore.AwsExecutionAttribute;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.firehose.model.PutRecordBatchRequest;
import software.amazon.awssdk.services.firehose.model.PutRecordRequest;
import software.amazon.awssdk.services.firehose.model.Record;

public class AwsFirehoseSDK2RequestProcessor implements AwsSDK2RequestProcessor {
    private final Logger logger;
    private final ThreadLocal<DateFormat> threadLocalDateFormat;
    /**
     * Read once per instance from the configuration, default false; while it is false, record
     * payloads never reach the span, only stream names and hashes.
     */
    private final boolean UNMASK_RECORD;

    public AwsFirehoseSDK2RequestProcessor() {
        logger = LoggerFactory.getLogger(getClass());
        // SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern
        // matches an HTTP Date header such as "Tue, 05 Mar 2024 10:15:30 GMT" with its zone, in
        // English whatever the JVM default locale.
        threadLocalDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
        UNMASK_RECORD = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.firehose.record.unmask", false);
    }

    @Override
    public String getAwsServiceName() {
        return "firehose";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Firehose";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Stream";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-Firehose";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        final String streamName = getStreamName(request, executionAttributes);
        // Only PutRecord and PutRecordBatch yield a stream name, so any other Firehose call, or
        // one whose stream name is null, is named AWSServiceRequest.
        return streamName != null? streamName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(final MelravoSpan span, final SdkRequest request, final ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        if (request instanceof PutRecordRequest) {
            span.setTag("aws.firehose.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                // The record payload goes on the span as raw bytes.
                span.setTag("aws.firehose.record", ((PutRecordRequest) request).record().data().asByteArray());
            }
        }
        else if (request instanceof PutRecordBatchRequest) {
            span.setTag("aws.firehose.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                List<Record> recordList = ((PutRecordBatchRequest) request).records();
                // Sized to the batch, and filled in request order, so entry i holds the bytes of
                // record i.
                List<byte[]> records = new ArrayList<>(recordList.size());
                for (Record record : recordList) {
                    records.add(record.data().asByteArray());
                }
                span.setTag("aws.firehose.records", records);
            }
        }
    }

    @Override
    public void processResponse(final MelravoSpan span, final SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse, ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            final PutRecordRequest putRecordRequest = (PutRecordRequest) request;
            List<String> traceLinks = generateTraceLinks(response, httpResponse, executionAttributes, putRecordRequest.deliveryStreamName(), putRecordRequest.record().data());
            // Null when the response had no Date header or hashing failed, and then the span gets
            // no links tag at all.
            if (traceLinks != null) {
                span.setTag("trace.links", traceLinks);
            }
        }
        else if (request instanceof PutRecordBatchRequest) {
            final PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) request;
            // Unlike the single-record case, the batch always sets the tag, even if it is empty: a
            // batch of N records gives up to 3N links, and records that yield null are skipped.
            final List<String> traceLinks = new ArrayList<>();
            for (final Record record : putRecordBatchRequest.records()) {
                List<String> traceLinkList = generateTraceLinks(response, httpResponse, executionAttributes, putRecordBatchRequest.deliveryStreamName(), record.data());
                if (traceLinkList != null) {
                    traceLinks.addAll(traceLinkList);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private List<String> generateTraceLinks(final SdkResponse response, final SdkHttpResponse httpResponse, final ExecutionAttributes executionAttributes, final String deliveryStreamName, final SdkBytes data) {
        // The region comes from the SDK execution attributes, so it is the region the client
        // actually called.
        String region = executionAttributes.getAttribute(AwsExecutionAttribute.AWS_REGION).id();
        final String date = httpResponse.firstMatchingHeader("Date").orElse(null);
        // Without a Date header there is no time to anchor the window to, so no links are made.
        if (StringUtils.isNullOrEmpty(date)) {
            return null;
        }
        Date time = null;
        try {
            time = threadLocalDateFormat.get().parse(date);
        }
        catch (final ParseException e) {
            logger.error("Unable to parse 'Date' header from AWS response", e);
        }
        // After a parse failure time stays null and falls back to the local clock minus one
        // second, so the window still starts near the response time.
        if (time == null) {
            time = new Date(System.currentTimeMillis() - 1000);
        }
        // The hash is over the exact payload bytes, so two records with identical data in the same
        // second get identical links.
        String dataHash = IOUtils.calculateMD5(data.asByteArray());
        if (dataHash == null) {
            return null;
        }
        // One link per second over a three-second window starting at the response time
        final long timestampSecs1 = time.getTime() / 1000;
        final long timestampSecs2 = timestampSecs1 + 1;
        final long timestampSecs3 = timestampSecs1 + 2;
        final List<String> traceLinks = new ArrayList<>(3);
        // Each link has the form region:stream:seconds:hash, for example
        // us-east-1:orders:1700000000:<hash>.
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs1 + ":" + dataHash);
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs2 + ":" + dataHash);
        traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs3 + ":" + dataHash);
        return traceLinks;
    }

    /**
     * Reads the delivery stream name from the two put request types; any other request gives null.
     */
    private String getStreamName(final SdkRequest request, final ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            return ((PutRecordRequest) request).deliveryStreamName();
        }
        if (request instanceof PutRecordBatchRequest) {
            return ((PutRecordBatchRequest) request).deliveryStreamName();
        }
        return null;
    }
}
