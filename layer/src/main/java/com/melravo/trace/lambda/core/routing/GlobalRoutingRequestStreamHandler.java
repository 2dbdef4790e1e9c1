package com.melravo.trace.lambda.core.routing;

import com.amazonaws.services.lambda.runtime.events.KinesisEvent;
import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.SNSEvent;
import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.routing.apigateway.LambdaApiGatewayRoutingRequestStreamHandler;
import com.melravo.trace.lambda.core.routing.cloudwatch.LambdaCloudWatchRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.kinesis.LambdaKinesisRoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.s3.LambdaS3RoutingRequestHandler;
import com.melravo.trace.lambda.core.routing.sns.LambdaSnsRoutingRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lambda routing handler acting as a single handler, which routes the
 * requests internally to their intended handlers depending on the type of the
 * incoming event.
 */
public class GlobalRoutingRequestStreamHandler extends LambdaRoutingRequestStreamHandler {

    /**
     * Supported Request Data Types
     */
    protected static enum RequestDataType {
	DIRECT, // Direct Lambda Invoke
	APIGATEWAY, // API Gateway
	CLOUDWATCH, // CloudWatch Logs Events
	KINESIS, // Kinesis Event
	SNS, // SNS Event
	S3; // S3 Event
    }

    /**
     * Set only after init returns; if init throws, the next request retries initialization.
     */
    private boolean initialized = false;
    private Object kinesisSerializer;
    private Object snsSerializer;
    private Object s3Serializer;
    private Method fromJsonMethod;
    private LambdaRoutingRequestStreamHandler lambdaRoutingRequestStreamHandler;
    private LambdaApiGatewayRoutingRequestStreamHandler lambdaApiGatewayRoutingRequestStreamHandler;
    private LambdaCloudWatchRoutingRequestHandler lambdaCloudWatchRoutingRequestHandler;
    private LambdaKinesisRoutingRequestHandler lambdaKinesisRoutingRequestHandler;
    private LambdaSnsRoutingRequestHandler lambdaSnsRoutingRequestHandler;
    private LambdaS3RoutingRequestHandler lambdaS3RoutingRequestHandler;

    public GlobalRoutingRequestStreamHandler() {
	super(null);
    }

    /**
     * Ensure that the handler is initialized before actually trying to handle the
     * request.
     */
    private void ensureInitialized(final LambdaContext context) {
	if (!initialized) {
	    init(context);
	    initialized = true;
	}
    }

    /**
     * Initialise the serializers required to parse dedicated event types internally
     */
    @SuppressWarnings("unchecked")
    private void init(final LambdaContext context) {
	try {
	    // Get the serializers of the Lambda events, which parse incoming requests as Lambda does
	    ClassLoader contextClassLoader = context.getContext().getClass().getClassLoader();
	    this.fromJsonMethod = PojoSerializer.class.getMethod("fromJson", InputStream.class);

	    // Create and remember serializers for later use
	    this.kinesisSerializer = LambdaEventSerializers.serializerFor(KinesisEvent.class, contextClassLoader);
	    this.snsSerializer = LambdaEventSerializers.serializerFor(SNSEvent.class, contextClassLoader);
	    this.s3Serializer = LambdaEventSerializers.serializerFor(S3Event.class, contextClassLoader);
	} catch (Throwable t) {
	    // Rethrows the original checked or unchecked throwable without wrapping it, so a failed
	    // lookup aborts this invocation.
	    ExceptionUtils.sneakyThrow(t);
	}
    }

    /**
     * Determine the type of data represented by the incoming request data.
     */
    private RequestDataType findRequestDataType(RepeatableInputStream requestStream, Map requestProps)
	    throws IOException {
	// The stream is read twice, once here as a map and once by the chosen handler, so it must be
	// marked before parsing.
	requestStream.mark();
	try {
	    // Parse the incoming data as a map
	    Map inputProps = typeAwareJsonMapper.readObject(requestStream, Map.class);
	    // The caller's map is filled so the CloudWatch branch can reuse the parsed properties
	    // without reading the stream again.
	    requestProps.putAll(inputProps);

	    return getRequestDataType(requestProps);
	} finally {

	    // Make sure, that the original data stream can be read as expected later on
	    requestStream.reset();
	}
    }

    /**
     * Determine the type of data represented by the incoming properties map
     */
    protected RequestDataType getRequestDataType(final Map requestProps) throws IOException {

	// Check if "Records" is present, if so try to match the first item
	Object records = requestProps.get("Records");
	// Without "Records" only CloudWatch and API Gateway are checked; CloudWatch wins when both key
	// sets are present.
	if (records == null) {

	    // Check if CloudWatch Event, if so, mark it as such
	    if (requestProps.containsKey("logGroup") && requestProps.containsKey("logStream")
		    && requestProps.containsKey("logEvents")) {
		return RequestDataType.CLOUDWATCH;
	    }

	    // Check if API Gateway Event, if so, mark it as such
	    if (requestProps.containsKey("method") && requestProps.containsKey("body")
		    && requestProps.containsKey("path") && requestProps.containsKey("headers")
		    && requestProps.containsKey("queryParams") && requestProps.containsKey("pathParams")) {
		return RequestDataType.APIGATEWAY;
	    }
	} else if (records instanceof List && !((List) records).isEmpty()) {
	    Object record = ((List) records).get(0);

	    if (record instanceof Map) {
		Map recordProps = (Map) record;

		// Check if SNS Event, if so, mark it as such
		if (recordProps.containsKey("Sns") || recordProps.containsKey("SNS") || recordProps.containsKey("sns")) {
		    return RequestDataType.SNS;
		}

		// Check if Kinesis Event, if so, mark it as such
		if (recordProps.containsKey("kinesis") || recordProps.containsKey("KINESIS")
			|| recordProps.containsKey("Kinesis")) {
		    return RequestDataType.KINESIS;
		}

		// Check if S3 Event, if so, mark it as such
		if (recordProps.containsKey("s3") || recordProps.containsKey("S3")) {
		    return RequestDataType.S3;
		}
	    }
	}

	// Just assume it is a direct AWS Lambda invocation
	return RequestDataType.DIRECT;
    }

    /**
     * Generic Lambda Direct Invocation Request
     */
    private void handleDirectRequest(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext context) throws IOException {
	// Sub-handlers are created lazily on first use of their type and kept for later invocations of
	// this instance.
	if (this.lambdaRoutingRequestStreamHandler == null) {
	    this.lambdaRoutingRequestStreamHandler = new LambdaRoutingRequestStreamHandler();
	}
	lambdaRoutingRequestStreamHandler.handleRequest(requestStream, responseStream, context);
    }

    /**
     * API Gateway Request
     */
    private void handleApiGatewayRequest(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext context) throws IOException {
	if (this.lambdaApiGatewayRoutingRequestStreamHandler == null) {
	    this.lambdaApiGatewayRoutingRequestStreamHandler = new LambdaApiGatewayRoutingRequestStreamHandler();
	}
	lambdaApiGatewayRoutingRequestStreamHandler.handleRequest(requestStream, responseStream, context);
    }

    /**
     * CloudWatch Request
     */
    private void handleCloudWatchRequest(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext context, Map requestProps) throws IOException {
	if (this.lambdaCloudWatchRoutingRequestHandler == null) {
	    this.lambdaCloudWatchRoutingRequestHandler = new LambdaCloudWatchRoutingRequestHandler();
	}
	// CloudWatch is handled from the already parsed map; the request stream is not consumed here.
	Object response = lambdaCloudWatchRoutingRequestHandler.handleRequest(requestProps, context);
	if (response != null) {
	    // A null response writes nothing, leaving the response stream empty.
	    typeAwareJsonMapper.writeObject(responseStream, response);
	}
    }

    /**
     * Kinesis Request
     */
    private void handleKinesisRequest(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext context) throws IOException, InvocationTargetException, IllegalAccessException {
	if (this.lambdaKinesisRoutingRequestHandler == null) {
	    this.lambdaKinesisRoutingRequestHandler = new LambdaKinesisRoutingRequestHandler();
	}
	// Deserializes from the reset stream using the runtime's own serializer, so field naming
	// follows the runtime's rules rather than typeAwareJsonMapper.
	KinesisEvent kinesisEvent = (KinesisEvent) fromJsonMethod.invoke(kinesisSerializer, requestStream);
	Object response = lambdaKinesisRoutingRequestHandler.handleRequest(kinesisEvent, context);
	if (response != null) {
	    typeAwareJsonMapper.writeObject(responseStream, response);
	}
    }

    /**
     * SNS Request
     */
    private void handleSnsRequest(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext context) throws IOException, InvocationTargetException, IllegalAccessException {
	if (this.lambdaSnsRoutingRequestHandler == null) {
	    this.lambdaSnsRoutingRequestHandler = new LambdaSnsRoutingRequestHandler();
	}
	SNSEvent snsEvent = (SNSEvent) fromJsonMethod.invoke(snsSerializer, requestStream);
	Object response = lambdaSnsRoutingRequestHandler.handleRequest(snsEvent, context);
	if (response != null) {
	    typeAwareJsonMapper.writeObject(responseStream, response);
	}
    }

    /**
     * S3 Request
     */
    private void handleS3Request(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context)
	    throws IOException, InvocationTargetException, IllegalAccessException {
	if (this.lambdaS3RoutingRequestHandler == null) {
	    this.lambdaS3RoutingRequestHandler = new LambdaS3RoutingRequestHandler();
	}
	S3Event s3Event = (S3Event) fromJsonMethod.invoke(s3Serializer, requestStream);
	Object response = lambdaS3RoutingRequestHandler.handleRequest(s3Event, context);
	if (response != null) {
	    typeAwareJsonMapper.writeObject(responseStream, response);
	}
    }

    /**
     * Invoke the actually class specific handler for the incoming event.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void invokeRoutedHandler(RepeatableInputStream requestStream, OutputStream responseStream,
	    LambdaContext lambdaContext) throws IOException {
	// Initialization needs the runtime Context's class loader, so it cannot happen in the
	// constructor.
	ensureInitialized(lambdaContext);

	Map requestProps = new HashMap();
	// Detection happens outside the try block, so a parse failure here skips onError.
	final RequestDataType requestDataType = findRequestDataType(requestStream, requestProps);

	try {
	    switch (requestDataType) {
	    case DIRECT:
		handleDirectRequest(requestStream, responseStream, lambdaContext);
		break;
	    case APIGATEWAY:
		handleApiGatewayRequest(requestStream, responseStream, lambdaContext);
		break;
	    case CLOUDWATCH:
		handleCloudWatchRequest(requestStream, responseStream, lambdaContext, requestProps);
		break;
	    case KINESIS:
		handleKinesisRequest(requestStream, responseStream, lambdaContext);
		break;
	    case SNS:
		handleSnsRequest(requestStream, responseStream, lambdaContext);
		break;
	    case S3:
		handleS3Request(requestStream, responseStream, lambdaContext);
		break;
	    default:
		throw new IllegalArgumentException("Unsupported request data type: " + requestDataType);
	    }
	} catch (Throwable error) {
	    // Errors from any handler are reported through onError first, then rethrown unchanged so
	    // the invocation still fails.
	    onError(lambdaContext, error);
	    ExceptionUtils.sneakyThrow(error);
	}
    }
}
