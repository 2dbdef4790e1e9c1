package com.melravo.trace.lambda.core.routing.kinesis;

import com.amazonaws.services.lambda.runtime.events.KinesisEvent;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.routing.BaseLambdaRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.RouteOrigin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes each record of a Kinesis event to the handler registered for its stream name under
 * {@link RouteOrigin#KINESIS}. The handler gets the record's data.
 */
public class LambdaKinesisRoutingRequestHandler extends BaseLambdaRoutingRequestHandler {

    public LambdaKinesisRoutingRequestHandler() {
        super(RouteOrigin.KINESIS);
    }

    /**
     * @return the responses of the handlers, one for each record
     */
    public Object handleRequest(KinesisEvent kinesisEvent, LambdaContext context) {
        updateStat();
        List<Object> responses = new ArrayList<>();
        // Records are handled in order. An exception stops the loop, and the responses gathered so
        // far are not returned.
        for (KinesisEvent.KinesisEventRecord record : kinesisEvent.getRecords()) {
            String eventSourceArn = record.getEventSourceARN();
            // The stream name follows the last '/': ".../stream/orders" gives "orders". An ARN
            // without '/' is used whole.
            String streamName = eventSourceArn.substring(eventSourceArn.lastIndexOf('/') + 1);
            ByteBuffer data = record.getKinesis().getData();
            byte[] recordData = new byte[data.remaining()];
            // Reading a duplicate copies from position to limit without moving the record buffer's
            // own position.
            data.duplicate().get(recordData);
            responses.add(invokeRoutedHandler(streamName, recordData, context));
        }
        return responses;
    }
}
