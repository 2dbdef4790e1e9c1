/*
 * Sends raw event JSON through GlobalRoutingRequestStreamHandler and checks which routed handler
 * got what. Each event source is matched by its key: the topic or stream name from the ARN, the
 * bucket name, the log group or the path. EventRoutedHandler.received then shows the payload that
 * was delivered. A typed object written by TypeAwareJsonMapper skips routing and goes straight to
 * its own handler. The file also covers warmup fan-out and RepeatableInputStream replay.
 */
package com.melravo.trace.lambda.core.routing;

import com.melravo.trace.common.io.TypeAwareJsonMapper;
import com.melravo.trace.lambda.core.BaseLambdaTest;
import com.melravo.trace.lambda.core.TestContext;
import com.melravo.trace.lambda.core.handler.FooLambdaRequestHandler;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GlobalRoutingRequestStreamHandlerTest extends BaseLambdaTest {

    private final GlobalRoutingRequestStreamHandler handler = new GlobalRoutingRequestStreamHandler();

    @Before
    public void setUp() {
        EventRoutedHandler.received.clear();
    }

    /**
     * Returns the raw text the router wrote, so a test can tell a JSON array answer from a single
     * value.
     */
    private String handle(String event) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        handler.handleRequest(new ByteArrayInputStream(event.getBytes(StandardCharsets.UTF_8)), response,
                new TestContext("global"));
        return response.toString("UTF-8");
    }

    /**
     * Precondition: at least one event reached EventRoutedHandler, otherwise get(-1) throws.
     */
    private Map<String, Object> lastReceived() {
        return EventRoutedHandler.received.get(EventRoutedHandler.received.size() - 1);
    }

    @Test
    public void eventsAreRoutedByTheirSourceAndKey() throws Exception {
        // The SNS topic name at the end of TopicArn selects the route, and the Message string is
        // parsed as JSON, so the handler gets {"order":"1"}. Records events are answered with an
        // array of per-record results.
        assertEquals("[\"handled\"]", handle("{\"Records\":[{\"EventSource\":\"aws:sns\",\"Sns\":{"
                + "\"TopicArn\":\"arn:aws:sns:us-east-1:123456789012:orders-topic\",\"Message\":\"{\\\"order\\\":\\\"1\\\"}\"}}]}"));
        assertEquals("1", lastReceived().get("order"));

        // Kinesis carries its payload Base64-encoded, and routing must decode it back to
        // {"order":"2"} before the handler sees it.
        String data = Base64.getEncoder().encodeToString("{\"order\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("[\"handled\"]", handle("{\"Records\":[{\"eventSource\":\"aws:kinesis\",\"eventSourceARN\":"
                + "\"arn:aws:kinesis:us-east-1:123456789012:stream/orders-stream\",\"kinesis\":{\"data\":\"" + data
                + "\",\"partitionKey\":\"p\",\"sequenceNumber\":\"1\"}}]}"));
        assertEquals("2", lastReceived().get("order"));

        handle("{\"Records\":[{\"eventVersion\":\"2.1\",\"eventSource\":\"aws:s3\",\"awsRegion\":\"us-east-1\","
                + "\"eventTime\":\"2026-12-12T12:00:00.000Z\",\"eventName\":\"ObjectCreated:Put\","
                + "\"userIdentity\":{\"principalId\":\"p\"},\"requestParameters\":{\"sourceIPAddress\":\"127.0.0.1\"},"
                + "\"responseElements\":{\"x-amz-request-id\":\"r\",\"x-amz-id-2\":\"i\"},\"s3\":{\"s3SchemaVersion\":\"1.0\","
                + "\"configurationId\":\"c\",\"bucket\":{\"name\":\"orders-bucket\",\"ownerIdentity\":{\"principalId\":\"p\"},"
                + "\"arn\":\"arn:aws:s3:::orders-bucket\"},\"object\":{\"key\":\"order-3.json\",\"size\":1,\"eTag\":\"e\","
                + "\"sequencer\":\"s\"}}}]}");
        // Unlike SNS and Kinesis, an S3 event reaches the handler whole, so the object key is read
        // out of Records[0].s3.object.
        Map<?, ?> s3 = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) lastReceived().get("Records")).get(0)).get("s3")).get("object");
        assertEquals("order-3.json", s3.get("key"));

        // Routed by logGroup, and the handler receives the event map itself, which still holds
        // logStream.
        handle("{\"logGroup\":\"/aws/lambda/orders\",\"logStream\":\"s\",\"logEvents\":[{\"message\":\"order 4\"}]}");
        assertEquals("s", lastReceived().get("logStream"));

        // A single API Gateway request, routed by path, is answered with one value and not with an
        // array.
        assertEquals("\"handled\"", handle("{\"method\":\"POST\",\"path\":\"/orders\",\"body\":\"order 5\",\"headers\":{},"
                + "\"queryParams\":{},\"pathParams\":{}}"));
        assertEquals("order 5", lastReceived().get("body"));

        ByteArrayOutputStream direct = new ByteArrayOutputStream();
        // A typed Foo request is handled by FooLambdaRequestHandler and never reaches
        // EventRoutedHandler. That is why the count stays at 5, one for each routed event.
        new TypeAwareJsonMapper().writeTypedObject(direct, new FooLambdaRequestHandler.FooRequest().setId("6"));
        assertEquals("{\"id\":\"6\"}", handle(direct.toString("UTF-8")));
        assertEquals(5, EventRoutedHandler.received.size());
    }

    @Test
    public void warmupRequestWarmsTheRoutedHandlers() throws Exception {
        // "{}" is a warmup: nothing is written back.
        assertEquals("", handle("{}"));

        assertEquals(5, LambdaRoutingHandlerManager.getRoutingAwareLambdaHandlers().size());
        for (RoutingAwareLambdaHandler routed : LambdaRoutingHandlerManager.getRoutingAwareLambdaHandlers()) {
            // Each registered routed handler must have been invoked at least once by the warmup.
            // The empty received list below shows that none of them saw it as an event.
            assertTrue(routed.getLambdaHandlerStat().getInvocationCount() >= 1);
        }
        assertTrue(EventRoutedHandler.received.isEmpty());
    }

    @Test
    public void repeatableStreamReplaysFromItsMark() throws IOException {
        RepeatableInputStream stream = new RepeatableInputStream(new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8)));
        // The stream is read once before mark, so the mark sits after "a". Reading "bcd" and then
        // resetting makes "bcdef" available again, which gives 5 bytes and a next read of 'b'.
        assertEquals('a', stream.read());
        stream.mark();
        byte[] read = new byte[3];
        assertEquals(3, stream.read(read, 0, 3));
        stream.reset();
        assertEquals(5, stream.available());
        assertEquals('b', stream.read());
    }
}
