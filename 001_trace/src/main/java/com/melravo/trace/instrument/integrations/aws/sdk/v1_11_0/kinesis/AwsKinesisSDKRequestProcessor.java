/*
 * Tags Kinesis SDK v1 calls on tracing spans and links records to the shard and sequence number
 * they were written to or read from. processRequest tags the operation type. For puts it also tags
 * the stream name and, when unmasking is on, the record bytes; for GetShardIterator and GetRecords
 * it stores span properties. processResponse must run on the same span afterwards, because it
 * reads those properties back. It passes them to the inherited putShardId and removeShardIterator,
 * so that each iterator, and the next iterator returned by GetRecords, resolves to
 * "stream:shardId". generateTraceLink then builds every link from the endpoint region and the
 * stream name tag.
 */
package com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.kinesis;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.util.StringUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.instrument.integrations.aws.sdk.AwsSDKHelper;
import com.melravo.trace.instrument.integrations.aws.sdk.kinesis.BaseAwsKinesisSDKRequestProcessor;
import com.melravo.trace.instrument.integrations.aws.sdk.v1_11_0.AwsSDKRequestProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tags Kinesis calls and builds trace links of the form region:stream:shardId:sequenceNumber.
 * GetShardIterator and GetRecords calls carry the stream name and shard id forward through the
 * chain of shard iterators.
 */
public class AwsKinesisSDKRequestProcessor extends BaseAwsKinesisSDKRequestProcessor implements AwsSDKRequestProcessor {
    /**
     * Read once when the processor is built and false by default, so record bytes reach spans only
     * when this property is set.
     */
    private final boolean UNMASK_RECORD = PropertyUtils.getBooleanProperty("melravo.trace.integrations.aws.kinesis.record.unmask", false);

    @Override
    public String getAwsServiceName() {
        return "AmazonKinesis";
    }

    @Override
    public String getNormalizedAwsServiceName() {
        return "AWS-Kinesis";
    }

    @Override
    public String getDomainName(AmazonWebServiceRequest request) {
        return "Stream";
    }

    @Override
    public String getClassName(AmazonWebServiceRequest request) {
        return "AWS-Kinesis";
    }

    /**
     * Only put requests yield a stream name here, so GetShardIterator, GetRecords and all other
     * calls are named "AWSServiceRequest".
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
        if (amazonWebServiceRequest instanceof GetShardIteratorRequest) {
            // Stored for processResponse, which maps the returned iterator to "stream:shardId".
            GetShardIteratorRequest getShardIteratorRequest = (GetShardIteratorRequest) amazonWebServiceRequest;
            // For stream "orders" and shard "shardId-000000000001" this stores
            // "orders:shardId-000000000001"; the stream part is split off at the first colon
            // later.
            span.putProperty("MELRAVO::SHARD_ID", getShardIteratorRequest.getStreamName() + ":" + getShardIteratorRequest.getShardId());
        } else if (amazonWebServiceRequest instanceof GetRecordsRequest) {
            // The request carries only the iterator, so it is kept to look up the stream and shard
            // it was issued for once the response arrives.
            span.putProperty("MELRAVO::SHARD_ITERATOR", ((GetRecordsRequest) amazonWebServiceRequest).getShardIterator());
        } else if (amazonWebServiceRequest instanceof PutRecordRequest) {
            span.setTag("aws.kinesis.stream.name", this.getStreamName(amazonWebServiceRequest));
            if (UNMASK_RECORD) {
                // The buffer's whole backing array is tagged.
                span.setTag("aws.kinesis.record", ((PutRecordRequest) amazonWebServiceRequest).getData().array());
            }
        } else if (amazonWebServiceRequest instanceof PutRecordsRequest) {
            span.setTag("aws.kinesis.stream.name", this.getStreamName(amazonWebServiceRequest));
            if (UNMASK_RECORD) {
                List<PutRecordsRequestEntry> putRecordsRequestEntries = ((PutRecordsRequest) amazonWebServiceRequest).getRecords();
                // One byte array per entry, sized to and kept in the order of the request entries.
                List<byte[]> records = new ArrayList<>(putRecordsRequestEntries.size());
                for (PutRecordsRequestEntry putRecordsRequestEntry : putRecordsRequestEntries) {
                    records.add(putRecordsRequestEntry.getData().array());
                }
                span.setTag("aws.kinesis.records", records);
            }
        }
    }

    @Override
    public void processResponse(MelravoSpan span, Response response) {
        Object amazonWebServiceResponse = response.getAwsResponse();
        if (amazonWebServiceResponse instanceof GetShardIteratorResult) {
            GetShardIteratorResult getShardIteratorResult = (GetShardIteratorResult) amazonWebServiceResponse;
            String shardIterator = getShardIteratorResult.getShardIterator();
            // Null when processRequest stored nothing on this span, in which case the returned
            // iterator is not mapped.
            String shardId = (String) span.getProperty("MELRAVO::SHARD_ID");
            if (shardId != null) {
                putShardId(shardIterator, shardId);
            }
        } else if (amazonWebServiceResponse instanceof GetRecordsResult) {
            GetRecordsResult getRecordsResult = (GetRecordsResult) amazonWebServiceResponse;
            String shardIterator = (String) span.getProperty("MELRAVO::SHARD_ITERATOR");
            String nextShardIterator = getRecordsResult.getNextShardIterator();
            String shardId = null;
            if (shardIterator != null) {
                // The value mapped for the consumed iterator, in the form "stream:shardId"; when
                // none is found, nothing is tagged and no links are built.
                shardId = removeShardIterator(shardIterator);
            }
            if (shardId != null) {
                if (nextShardIterator != null) {
                    // Mapping the next iterator to the same value lets the following GetRecords
                    // call on it resolve the same stream and shard; with no next iterator the
                    // chain stops here.
                    putShardId(nextShardIterator, shardId);
                }
                // The mapped value is "stream:shardId"; the stream name goes on the span for the links.
                span.setTag("aws.kinesis.stream.name", shardId.substring(0, shardId.indexOf(':')));
                // "orders:shardId-000000000001" becomes "shardId-000000000001", and the stream
                // part is already on the span for generateTraceLink to read.
                shardId = shardId.substring(shardId.indexOf(':') + 1);
                List<String> traceLinks = new ArrayList<>();
                for (Record record : getRecordsResult.getRecords()) {
                    String traceLink = generateTraceLink(span, response, shardId, record.getSequenceNumber());
                    if (traceLink != null) {
                        traceLinks.add(traceLink);
                    }
                }
                // The tag is set even when no records came back, giving an empty list.
                span.setTag("trace.links", traceLinks);
            }
        } else if (amazonWebServiceResponse instanceof PutRecordResult) {
            PutRecordResult putRecordResult = (PutRecordResult) amazonWebServiceResponse;
            // A single put gets the tag only when its link could be built.
            String traceLink = generateTraceLink(span, response, putRecordResult.getShardId(), putRecordResult.getSequenceNumber());
            if (traceLink != null) {
                span.setTag("trace.links", Arrays.asList(traceLink));
            }
        } else if (amazonWebServiceResponse instanceof PutRecordsResult) {
            PutRecordsResult putRecordsResult = (PutRecordsResult) amazonWebServiceResponse;
            // One link per result entry, with the shard and sequence number taken from that entry,
            // and entries that yield null are skipped.
            List<String> traceLinks = new ArrayList<>();
            List<PutRecordsResultEntry> putRecordsResults = putRecordsResult.getRecords();
            for (PutRecordsResultEntry putRecordResult : putRecordsResults) {
                String traceLink = generateTraceLink(span, response, putRecordResult.getShardId(), putRecordResult.getSequenceNumber());
                if (traceLink != null) {
                    traceLinks.add(traceLink);
                }
            }
            span.setTag("trace.links", traceLinks);
        }
    }

    private String generateTraceLink(MelravoSpan span, Response response, String shardId, String sequenceNumber) {
        // The region is the second label of the endpoint host, e.g. "kinesis.<region>.amazonaws.com"
        String endpoint = response.getHttpResponse().getRequest().getEndpoint().getHost();
        int firstDot = endpoint.indexOf(".");
        int secondDot = endpoint.indexOf(".", firstDot + 1);
        // Both dots must be found after index 0: "kinesis.us-east-1.amazonaws.com" has dots at 7
        // and 17, giving "us-east-1"; other hosts yield no link.
        if (firstDot > 0 && secondDot > 0) {
            String region = endpoint.substring(firstDot + 1, secondDot);
            // The stream name comes from the tag set in processRequest for puts, or in
            // processResponse for GetRecords from the stream its shard iterator was issued for.
            String streamName = (String) span.getTag("aws.kinesis.stream.name");
            // A missing or empty stream name yields no link for this record.
            if (StringUtils.isNullOrEmpty(streamName)) {
                return null;
            }
            // E.g. region "us-east-1", stream "orders", shard "shardId-000000000001" and sequence
            // "42" give "us-east-1:orders:shardId-000000000001:42".
            return region + ":" + streamName + ":" + shardId + ":" + sequenceNumber;
        } else {
            return null;
        }
    }

    /**
     * Covers only put requests; the stream name for GetShardIterator and GetRecords travels
     * through span properties instead.
     */
    private String getStreamName(AmazonWebServiceRequest amazonWebServiceRequest) {
        if (amazonWebServiceRequest instanceof PutRecordRequest) {
            return ((PutRecordRequest) amazonWebServiceRequest).getStreamName();
        } else if (amazonWebServiceRequest instanceof PutRecordsRequest) {
            return ((PutRecordsRequest) amazonWebServiceRequest).getStreamName();
        } else {
            return null;
        }
    }
}
