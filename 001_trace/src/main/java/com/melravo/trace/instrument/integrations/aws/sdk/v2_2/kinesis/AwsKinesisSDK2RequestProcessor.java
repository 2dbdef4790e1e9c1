/*
 * Tags spans for Kinesis calls made through the AWS SDK v2 and builds trace links of the form
 * region:stream:shardId:sequenceNumber that pair a put record with the read that returns it. Puts
 * carry the stream name in the request and the shard and sequence number in the response, so their
 * links are built directly in processResponse. GetRecords does not carry a shard id: a
 * GetShardIterator call saves the stream:shardId pair against the returned iterator through the
 * base class, and each GetRecords call looks up its iterator and passes the pair on to the next
 * one. Within one call, request data reaches processResponse through span properties and tags.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v2_2.kinesis;

import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.kinesis.BaseAwsKinesisSDKRequestProcessor;
import com.melravo.trace.instrument.integrations.aws.sdk.v2_2.AwsSDK2RequestProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import software.amazon.awssdk.awscore.AwsExecutionAttribute;
import software.amazon.awssdk.core.SdkRequest;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.services.kinesis.model.GetRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.GetRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorRequest;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequestEntry;
import software.amazon.awssdk.services.kinesis.model.PutRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordsResultEntry;
import software.amazon.awssdk.services.kinesis.model.Record;

public class AwsKinesisSDK2RequestProcessor extends BaseAwsKinesisSDKRequestProcessor implements AwsSDK2RequestProcessor {
    /**
     * Read once per instance from the configuration, default false; while it is false, record
     * payloads are never put on the span.
     */
    private final boolean UNMASK_RECORD;

    public AwsKinesisSDK2RequestProcessor() {
        UNMASK_RECORD = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.kinesis.record.unmask", false);
    }

    @Override
    public String getAwsServiceName() {
        return "kinesis";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Kinesis";
    }

    @Override
    public String getDomainName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "Stream";
    }

    @Override
    public String getClassName(SdkRequest request, ExecutionAttributes executionAttributes) {
        return "AWS-Kinesis";
    }

    @Override
    public String getOperationName(SdkRequest request, ExecutionAttributes executionAttributes) {
        final String streamName = getStreamName(request, executionAttributes);
        // Only the put requests yield a stream name here, so reads and all other calls are named
        // AWSServiceRequest.
        return streamName != null? streamName : "AWSServiceRequest";
    }

    @Override
    public void processRequest(final MelravoSpan span, SdkRequest request, final ExecutionAttributes executionAttributes) {
        span.setTag("operation.type", AwsSDKHelper.getOperationType(getNormalizedAwsServiceName(), request));
        if (request instanceof GetShardIteratorRequest) {
            // The stream name and shard id are held on the span as "stream:shardId" until the
            // response arrives, because only the response carries the iterator they map to.
            final GetShardIteratorRequest getShardIteratorRequest = (GetShardIteratorRequest) request;
            span.putProperty("MELRAVO::SHARD_ID", getShardIteratorRequest.streamName() + ":" + getShardIteratorRequest.shardId());
        }
        else if (request instanceof GetRecordsRequest) {
            // Saved so that processResponse can find the stream:shardId pair mapped to the
            // iterator this read used.
            span.putProperty("MELRAVO::SHARD_ITERATOR", ((GetRecordsRequest) request).shardIterator());
        }
        else if (request instanceof PutRecordRequest) {
            // generateTraceLink reads this tag back later; without it the put response yields no
            // links.
            span.setTag("aws.kinesis.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                span.setTag("aws.kinesis.record", ((PutRecordRequest) request).data().asByteArray());
            }
        }
        else if (request instanceof PutRecordsRequest) {
            span.setTag("aws.kinesis.stream.name", getStreamName(request, executionAttributes));
            if (UNMASK_RECORD) {
                final List<PutRecordsRequestEntry> putRecordsRequestEntries = ((PutRecordsRequest) request).records();
                final List<byte[]> records = new ArrayList<>(putRecordsRequestEntries.size());
                for (PutRecordsRequestEntry putRecordsRequestEntry : putRecordsRequestEntries) {
                    records.add(putRecordsRequestEntry.data().asByteArray());
                }
                // One byte array per entry, in request order.
                span.setTag("aws.kinesis.records", records);
            }
        }
    }

    @Override
    public void processResponse(final MelravoSpan span, final SdkRequest request, SdkResponse response, SdkHttpResponse httpResponse, ExecutionAttributes executionAttributes) {
        if (response instanceof GetShardIteratorResponse) {
            final GetShardIteratorResponse getShardIteratorResponse = (GetShardIteratorResponse) response;
            final String shardIterator = getShardIteratorResponse.shardIterator();
            // Set by processRequest on the same span; if it is null, nothing is mapped and later
            // reads through this iterator cannot be linked.
            final String shardId = (String) span.getProperty("MELRAVO::SHARD_ID");
            if (shardId != null) {
                putShardId(shardIterator, shardId);
            }
        }
        // A separate if rather than else-if, but the response types are distinct, so at most one
        // of these branches runs.
        if (response instanceof GetRecordsResponse) {
            final GetRecordsResponse getRecordsResponse = (GetRecordsResponse) response;
            final String shardIterator = (String) span.getProperty("MELRAVO::SHARD_ITERATOR");
            final String nextShardIterator = getRecordsResponse.nextShardIterator();
            String shardId = null;
            if (shardIterator != null) {
                // Looks up the stream:shardId pair for the iterator this read used; null means
                // that iterator was never recorded, and then the span gets no stream tag and no
                // links.
                shardId = removeShardIterator(shardIterator);
            }
            if (shardId != null) {
                // Carry the shard id over to the next iterator so later reads can still be linked
                if (nextShardIterator != null) {
                    putShardId(nextShardIterator, shardId);
                }
                // The mapped value is "stream:shardId"; the stream name goes on the span for the links.
                span.setTag("aws.kinesis.stream.name", shardId.substring(0, shardId.indexOf(':')));
                // For a stored "orders:shardId-000000000001" the span is tagged with stream orders
                // and shardId-000000000001 is left for the links; the tag must be set first
                // because generateTraceLink reads it.
                shardId = shardId.substring(shardId.indexOf(':') + 1);
                final List<String> traceLinks = new ArrayList<>();
                // One link per returned record, so an empty read sets an empty links tag.
                for (final Record record : getRecordsResponse.records()) {
                    final String traceLink = generateTraceLink(span, response, executionAttributes, shardId, record.sequenceNumber());
                    if (traceLink != null) {
                        traceLinks.add(traceLink);
                    }
                }
                span.setTag("trace.links", traceLinks);
            }
        }
        else if (response instanceof PutRecordResponse) {
            final PutRecordResponse putRecordResult = (PutRecordResponse) response;
            // Puts take the shard and sequence number from the response and the stream name from
            // the tag set in processRequest.
            final String traceLink = generateTraceLink(span, response, executionAttributes, putRecordResult.shardId(), putRecordResult.sequenceNumber());
            if (traceLink != null) {
                span.setTag("trace.links", Arrays.asList(traceLink));
            }
        }
        else if (response instanceof PutRecordsResponse) {
            final PutRecordsResponse putRecordsResult = (PutRecordsResponse) response;
            final List<String> traceLinks = new ArrayList<>();
            final List<PutRecordsResultEntry> putRecordsResults = putRecordsResult.records();
            // One link per result entry; if the stream name tag is missing every link is null and
            // the tag ends up as an empty list.
            for (PutRecordsResultEntry putRecordResult : putRecordsResults) {
                final String traceLink = generateTraceLink(span, response, executionAttributes, putRecordResult.shardId(), putRecordResult.sequenceNumber());
                if (traceLink != null) {
                    traceLinks.add(traceLink);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private String generateTraceLink(final MelravoSpan span, final SdkResponse response, final ExecutionAttributes executionAttributes, final String shardId, final String sequenceNumber) {
        final String region = executionAttributes.getAttribute(AwsExecutionAttribute.AWS_REGION).id();
        // The stream name comes from the span tag rather than the request, so GetRecords links
        // work once processResponse has tagged the stream; a missing or empty tag gives null.
        final String streamName = (String) span.getTag("aws.kinesis.stream.name");
        if (StringUtils.isNullOrEmpty(streamName)) {
            return null;
        }
        // For example us-east-1:orders:shardId-000000000001:<sequence number>.
        return region + ":" + streamName + ":" + shardId + ":" + sequenceNumber;
    }

    /**
     * Covers only PutRecord and PutRecords; GetShardIterator's stream name is read directly in
     * processRequest instead.
     */
    private String getStreamName(final SdkRequest request, final ExecutionAttributes executionAttributes) {
        if (request instanceof PutRecordRequest) {
            return ((PutRecordRequest) request).streamName();
        }
        if (request instanceof PutRecordsRequest) {
            return ((PutRecordsRequest) request).streamName();
        }
        return null;
    }
}
