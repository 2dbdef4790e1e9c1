package com.melravo.trace.lambda.core.routing.sns;

import com.amazonaws.services.lambda.runtime.events.SNSEvent;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.routing.BaseLambdaRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.RouteOrigin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes each record of an SNS event to the handler registered for its topic name under {@link RouteOrigin#SNS}.
 * The handler gets the message.
 */
public class LambdaSnsRoutingRequestHandler extends BaseLambdaRoutingRequestHandler {

    public LambdaSnsRoutingRequestHandler() {
        super(RouteOrigin.SNS);
    }

    /**
     * @return the responses of the handlers, one for each record
     */
    public Object handleRequest(SNSEvent snsEvent, LambdaContext context) {
        updateStat();
        List<Object> responses = new ArrayList<>();
        for (SNSEvent.SNSRecord record : snsEvent.getRecords()) {
            String topicArn = record.getSNS().getTopicArn();
            // The topic name follows the last ':': "arn:aws:sns:us-east-1:123456789012:orders"
            // gives "orders".
            String topicName = topicArn.substring(topicArn.lastIndexOf(':') + 1);
            // The message text goes to the handler as UTF-8 bytes.
            responses.add(invokeRoutedHandler(topicName, record.getSNS().getMessage().getBytes(StandardCharsets.UTF_8), context));
        }
        return responses;
    }
}
