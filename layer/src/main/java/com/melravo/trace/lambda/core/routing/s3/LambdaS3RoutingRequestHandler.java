package com.melravo.trace.lambda.core.routing.s3;

import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.routing.BaseLambdaRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.RouteOrigin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes each record of an S3 event to the handler registered for its bucket name under {@link RouteOrigin#S3}.
 * The handler gets an S3 event of that record alone.
 */
public class LambdaS3RoutingRequestHandler extends BaseLambdaRoutingRequestHandler {

    public LambdaS3RoutingRequestHandler() {
        super(RouteOrigin.S3);
    }

    /**
     * @return the responses of the handlers, one for each record
     */
    public Object handleRequest(S3Event s3Event, LambdaContext context) {
        updateStat();
        List<Object> responses = new ArrayList<>();
        for (S3EventNotification.S3EventNotificationRecord record : s3Event.getRecords()) {
            ByteArrayOutputStream recordEvent = new ByteArrayOutputStream();
            // Each record is wrapped in an S3 event of its own and written with the Lambda event
            // serializer. The handler gets standard S3 event JSON for one record.
            LambdaEventSerializers.serializerFor(S3Event.class, S3Event.class.getClassLoader())
                    .toJson(new S3Event(Collections.singletonList(record)), recordEvent);
            // The route key is the bucket name, so records of different buckets can reach
            // different handlers.
            responses.add(invokeRoutedHandler(record.getS3().getBucket().getName(), recordEvent.toByteArray(), context));
        }
        return responses;
    }
}
