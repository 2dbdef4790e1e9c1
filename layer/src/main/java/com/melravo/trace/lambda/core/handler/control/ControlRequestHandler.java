/*
 * Contract for the handler of one control request type: it names its type, turns parsed arguments
 * and properties into a response, and may describe the properties it accepts, which are empty by
 * default.
 */
package com.melravo.trace.lambda.core.handler.control;

import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;

import java.util.Collections;
import java.util.Map;

public interface ControlRequestHandler<R extends ControlResponse> {
	String getControlRequestType();

	R handleControlRequest(Map<String, String> controlRequestArguments, Map<String, String> controlRequestProperties,
			LambdaHandler handler, LambdaContext context) throws Throwable;

	default Map<String, String> getPropertyDefinitions() {
		return Collections.EMPTY_MAP;
	}
}
