/*
 * Parses text control requests from an invocation input stream and dispatches each to the handler
 * registered for its type, writing the response as JSON or in the response's own format. Handlers
 * come from InstanceDiscovery and, with the JSON mapper, are built once on first use under the
 * class lock. A request is a type word, then whitespace-separated name=value items, where a
 * leading '-' marks a property and anything else an argument. The wait and instanceId arguments
 * are acted on before the handler runs.
 */
package com.melravo.trace.lambda.core.handler.control;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.util.LambdaUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.opsgenie.sirocco.api.control.ControlRequestBuilder;
import com.opsgenie.sirocco.api.control.ControlRequestConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class ControlRequestManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(ControlRequestManager.class);

	private ControlRequestManager() {

	}

	/**
	 * Keyed by control request type; when two discovered handlers share a type, the first one
	 * found is kept and the later one is only logged.
	 */
	private static Map<String, ControlRequestHandler> controlRequestHandlers = new HashMap<String, ControlRequestHandler>();
	private static ObjectMapper objectMapper;

	/**
	 * Volatile so the unlocked first check in ensureInitialized sees true only after init has
	 * finished on another thread.
	 */
	private static volatile boolean initialized = false;

	private static void init() {
		// AUTO_CLOSE_TARGET is disabled so the mapper does not close streams it is given.
		objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL).setDateFormat(ControlRequestConstants.DATE_FORMAT);
		for (ControlRequestHandler controlRequestHandler : InstanceDiscovery.instancesOf(ControlRequestHandler.class)) {
			ControlRequestHandler existingControlRequestHandler = ControlRequestManager.controlRequestHandlers
					.putIfAbsent(controlRequestHandler.getControlRequestType(), controlRequestHandler);
			if (existingControlRequestHandler != null) {
				LOGGER.warn(String.format("There is already existing control message handler %s. So skipping this "
						+ "%s ...", existingControlRequestHandler, controlRequestHandler));
			}
		}
	}

	private static void ensureInitialized() {
		if (!initialized) {
			synchronized (ControlRequestManager.class) {
				if (!initialized) {
					init();
					initialized = true;
				}
			}
		}
	}

	/**
	 * Consumes two bytes and compares only the second with '#'; the first is not inspected, and a
	 * stream shorter than two bytes gives false because read returns -1.
	 */
	public static boolean isControlRequest(RepeatableInputStream requestStream) throws IOException {
		requestStream.read();
		int c = requestStream.read();
		return c == '#';
	}

	/**
	 * Decodes URL-encoded UTF-8, so '+' and %20 both become a space; a malformed escape throws
	 * IllegalArgumentException.
	 */
	private static String decodeValue(String encodedValue) throws IOException {
		return URLDecoder.decode(encodedValue, "UTF-8");
	}

	public static Map<String, ControlRequestHandler> getControlRequestHandlers() {
		ensureInitialized();
		return Collections.unmodifiableMap(controlRequestHandlers);
	}

	public static void handleControlRequest(RepeatableInputStream requestStream, LambdaHandler handler,
			OutputStream responseStream, LambdaContext context) throws IOException {
		ensureInitialized();
		StringBuilder controlRequestTypeBuilder = new StringBuilder(16);
		StringBuilder controlRequestBuilder = new StringBuilder(1024);
		int i;
		// The type is everything up to the first whitespace or the end of the stream; that
		// whitespace is consumed, and the rest becomes the item text.
		while ((i = requestStream.read()) >= 0) {
			if (!Character.isWhitespace(i)) {
				controlRequestTypeBuilder.append((char) i);
			} else {
				break;
			}
		}

		while ((i = requestStream.read()) >= 0) {
			controlRequestBuilder.append((char) i);
		}

		String controlRequestType = controlRequestTypeBuilder.toString().trim();
		String controlRequest = controlRequestBuilder.toString().trim();
		// One trailing double quote is dropped from each part, so 'help -controlRequestType=foo"'
		// gives type 'help' and item text '-controlRequestType=foo'.
		if (controlRequestType.endsWith("\"")) {
			controlRequestType = controlRequestType.substring(0, controlRequestType.length() - 1);
		}
		if (controlRequest.endsWith("\"")) {
			controlRequest = controlRequest.substring(0, controlRequest.length() - 1);
		}

		Map<String, String> controlRequestArguments = new HashMap<String, String>();
		Map<String, String> controlRequestProperties = new HashMap<String, String>();

		for (String controlRequestItem : controlRequest.split("\\s+")) {
			if (controlRequestItem.length() > 0) {
				String[] controlRequestItemParts = controlRequestItem.split("=");
				// Each item needs exactly one '=' with text on both sides: 'a=b=c' splits into
				// three parts, and 'a=' into one because split drops trailing empty strings, so
				// both are rejected.
				if (controlRequestItemParts.length != 2) {
					throw new IllegalArgumentException(
							"Control request arguments/properties must be in 'name=value' format, but it is "
									+ controlRequestItem);
				}
				// '-x=1' stores property x and 'x=1' stores argument x; a repeated name keeps its
				// last value.
				if (controlRequestItemParts[0].charAt(0) == '-') {
					controlRequestProperties.put(controlRequestItemParts[0].substring(1),
							decodeValue(controlRequestItemParts[1]));
				} else {
					controlRequestArguments.put(controlRequestItemParts[0], decodeValue(controlRequestItemParts[1]));
				}
			}
		}
		LOGGER.info(String.format("Received control request '%s' with arguments '%s' and properties '%s'",
				controlRequestType, controlRequestArguments, controlRequestProperties));

		String waitArgument = controlRequestArguments.get("wait");
		// The wait argument is a delay in milliseconds before handling; a non-numeric value throws
		// NumberFormatException, and an interrupt ends the delay early.
		if (StringUtils.hasValue(waitArgument)) {
			Integer waitTime = Integer.parseInt(waitArgument);
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {

			}
		}
		String instanceIdArgument = controlRequestArguments.get("instanceId");
		// If instanceId names another instance, the request is ignored and nothing is written.
		if (StringUtils.hasValue(instanceIdArgument) && !context.getInstanceId().equals(instanceIdArgument)) {
			return;
		}

		ControlRequestHandler controlRequestHandler = controlRequestHandlers.get(controlRequestType);
		// This throw is outside the try, so an unknown type surfaces as IllegalArgumentException,
		// not IOException.
		if (controlRequestHandler == null) {
			throw new IllegalArgumentException(
					"There is no registered control request handler associated with control request type "
							+ controlRequestType);
		}
		try {
			ControlResponse controlResponse = controlRequestHandler.handleControlRequest(controlRequestArguments,
					controlRequestProperties, handler, context);
			// The instance id is set after the handler returns, so handlers need not set it.
			if (controlResponse instanceof AbstractControlResponse) {
				((AbstractControlResponse) controlResponse).setInstanceId(LambdaUtils.getInstanceId(context));
			}
			if (controlResponse instanceof SelfSerializableControlResponse) {
				String serializedResponse = ((SelfSerializableControlResponse) controlResponse).serialize();
				// Encoded with the platform default charset.
				responseStream.write(serializedResponse.getBytes());
			} else {
				objectMapper.writeValue(responseStream, controlResponse);
			}
		} catch (Throwable t) {
			throw new IOException("Error occurred while handling control request", t);
		}

	}

	public static ControlRequestBuilder controlRequestBuilder() {
		return new ControlRequestBuilder();
	}
}
