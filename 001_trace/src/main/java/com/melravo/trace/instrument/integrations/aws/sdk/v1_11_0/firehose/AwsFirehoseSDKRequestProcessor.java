/*
 * Records Kinesis Firehose put calls on tracing spans and builds trace links that identify each
 * record sent. Before the call, processRequest tags the operation type. For PutRecord and
 * PutRecordBatch it also tags the delivery stream name and, when the unmask property is on, the
 * record bytes. After the call, processResponse gets the original request back through the HTTP
 * response. For each record, generateTraceLinks combines four parts: the region from the endpoint
 * host, the second from the response Date header, the stream name and an MD5 of the record bytes.
 * Instances share only the per-thread date formatter and the unmask flag read at construction.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.firehose;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.PutRecordRequest;
import com.amazonaws.services.kinesisfirehose.model.Record;
import com.amazonaws.util.BinaryUtils;
import com.amazonaws.util.StringUtils;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;
import com.melravo.trace.thirdparty.org.slf4j.Logger;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AwsFirehoseSDKRequestProcessor implements AwsSDKRequestProcessor {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance. The pattern reads
     * the zone of a header such as "Tue, 05 Mar 2024 10:00:00 GMT", in English whatever the JVM
     * default zone and locale.
     */
    private final ThreadLocal<DateFormat> threadLocalDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
    /**
     * Read once when the processor is built and false by default, so record bytes reach spans only
     * when this property is set.
     */
    private final boolean UNMASK_RECORD = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.firehose.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonKinesisFirehose";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Firehose";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Stream";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-Firehose";
    }

    /**
     * Only the two put request types carry a stream name, so every other request, and a put with a
     * null stream name, is named "AWSServiceRequest".
     */
    @Override
    public String getOperationName(AmazonWebServiceRequest request) {
        String streamName = getStreamName(request);
        if (streamName != null) {
            return streamName;
        } else {
            return "AWSServiceRequest";
        }
    }

    @Override
    public void processRequest(MelravoSpan span, Request request) {
        AmazonWebServiceRequest amazonWebServiceRequest = request.getOriginalRequest();
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), amazonWebServiceRequest));

        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            span.setTag("aws.firehose.stream.name", this.getStreamName(amazonWebServiceRequest));
            if (UNMASK_RECORD) {
                // Only the bytes from position to limit are the record, as the SDK sends them.
                span.setTag("aws.firehose.record", BinaryUtils.copyBytesFrom(((PutRecordRequest) amazonWebServiceRequest).getRecord().getData()));
            }
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            span.setTag("aws.firehose.stream.name", this.getStreamName(amazonWebServiceRequest));
            if (UNMASK_RECORD) {
                List<Record> recordList = ((PutRecordBatchRequest) amazonWebServiceRequest).getRecords();
                // The list is sized to the batch and keeps one byte array per record, in the same
                // order as the request.
                List<byte[]> records = new ArrayList<>(recordList.size());
                for (Record record : recordList) {
                    records.add(BinaryUtils.copyBytesFrom(record.getData()));
                }
                span.setTag("aws.firehose.records", records);
            }
        }
    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        // The original request is reached through the request held by the HTTP response, so the
        // record data that was sent can still be hashed here.
        AmazonWebServiceRequest amazonWebServiceRequest = response.getHttpResponse().getRequest().getOriginalRequest();
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            PutRecordRequest putRecordRequest = (PutRecordRequest) amazonWebServiceRequest;
            List<String> traceLinks = generateTraceLinks(response, putRecordRequest.getDeliveryStreamName(), putRecordRequest.getRecord().getData());
            // A single put is tagged only when its links could be built; a missing Date header, an
            // unusable host or a null hash leave the span without links.
            if (traceLinks != null) {
                span.setTag("trace.links", traceLinks);
            }
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            PutRecordBatchRequest putRecordBatchRequest = (PutRecordBatchRequest) amazonWebServiceRequest;
            // The links of all batch records are flattened into one list, three per record that
            // succeeds, and records that yield null are skipped.
            List<String> traceLinks = new ArrayList<>();
            for (Record record : putRecordBatchRequest.getRecords()) {
                List<String> traceLinkList = generateTraceLinks(response, putRecordBatchRequest.getDeliveryStreamName(), record.getData());
                if (traceLinkList != null) {
                    traceLinks.addAll(traceLinkList);
                }
            }
            // The tag is set even when the list is empty, e.g. for an empty batch or when every
            // record failed to yield links.
            span.setTag("trace.links", traceLinks);
        }
    }

    private List<String> generateTraceLinks(Response response, String deliveryStreamName, ByteBuffer data) {
        // The region is the second label of the endpoint host, e.g. "firehose.<region>.amazonaws.com"
        String endpoint = response.getHttpResponse().getRequest().getEndpoint().getHost();
        int firstDot = endpoint.indexOf(".");
        int secondDot = endpoint.indexOf(".", firstDot + 1);
        // Both dots must be found after index 0: "firehose.us-east-1.amazonaws.com" has dots at 8
        // and 18, giving "us-east-1"; a host with one dot yields no links.
        if (firstDot > 0 && secondDot > 0) {
            String region = endpoint.substring(firstDot + 1, secondDot);
            String date = response.getHttpResponse().getHeader("Date");
            // Without a Date header there is no time for the links, so none are made.
            if (StringUtils.isNullOrEmpty(date)) {
                return null;
            }
            Date time = null;
            try {
                time = threadLocalDateFormat.get().parse(date);
            } catch (ParseException e) {
                logger.error("Unable to parse 'Date' header from AWS response", e);
            }
            // A failed parse is only logged; the time then falls back to one second before now.
            if (time == null) {
                time = new Date(System.currentTimeMillis() - 1000);
            }
            // The hash covers the record bytes from the buffer's position to its limit, the bytes
            // the SDK sends, without moving the buffer.
            String dataHash = IOUtils.calculateMD5(BinaryUtils.copyBytesFrom(data));
            // A null hash yields no links at all for this record.
            if (dataHash == null) {
                return null;
            }
            // One link per second over a three-second window starting at the response time
            long timestampSecs = time.getTime() / 1000;
            // Integer division drops the milliseconds: a time of 5,000,999 ms gives the seconds
            // 5000, 5001 and 5002.
            long timestampSecsPlusOne = timestampSecs + 1;
            long timestampSecsPlusTwo = timestampSecs + 2;
            List<String> traceLinks = new ArrayList<>(3);
            // Each link reads region:stream:second:hash, e.g. "us-east-1:orders:5000:" followed by
            // the hex hash, and only the second differs between the three.
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecs + ":" + dataHash);
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecsPlusOne + ":" + dataHash);
            traceLinks.add(region + ":" + deliveryStreamName + ":" + timestampSecsPlusTwo + ":" + dataHash);
            return traceLinks;
        } else {
            return null;
        }
    }

    /**
     * Returns null for any request other than the two put types, which getOperationName turns into
     * its fallback name.
     */
    private String getStreamName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            return ((PutRecordRequest) amazonWebServiceRequest).getDeliveryStreamName();
        } else if (amazonWebServiceRequest instanceof PutRecordBatchRequest) {
            return ((PutRecordBatchRequest) amazonWebServiceRequest).getDeliveryStreamName();
        } else {
            return null;
        }
    }
}
