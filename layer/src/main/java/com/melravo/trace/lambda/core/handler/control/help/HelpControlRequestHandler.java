/*
 * Answers the help control request with the property definitions of each registered handler, keyed
 * by request type, leaving out this handler itself. The optional controlRequestType property
 * narrows the listing to one type, and a type with no handler gives an empty listing.
 */
package com.melravo.trace.lambda.core.handler.control.help;

import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.control.AbstractControlResponse;
import com.melravo.trace.lambda.core.handler.control.ControlRequestHandler;
import com.melravo.trace.lambda.core.handler.control.ControlRequestManager;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HelpControlRequestHandler implements ControlRequestHandler<HelpControlRequestHandler.HelpControlResponse> {

	/**
	 * Property name, sent as '-controlRequestType=<type>', that restricts help to one request
	 * type.
	 */
	public static final String CONTROL_REQUEST_TYPE_PROPERTY_NAME = "controlRequestType";

	@Override
	public String getControlRequestType() {
		return "help";
	}

	@Override
	public HelpControlResponse handleControlRequest(Map<String, String> controlRequestArguments,
			Map<String, String> controlRequestProperties, LambdaHandler handler, LambdaContext context)
			throws Throwable {
		final String controlRequestType = controlRequestProperties.get(CONTROL_REQUEST_TYPE_PROPERTY_NAME);
		final Map<String, ControlRequestHandler> controlRequestHandlers = ControlRequestManager
				.getControlRequestHandlers();
		HelpControlResponse helpControlResponse = new HelpControlResponse();
		for (Map.Entry<String, ControlRequestHandler> entry : controlRequestHandlers.entrySet()) {
			String controlReqType = entry.getKey();
			// With no filter every handler is listed; with one, only the entry whose key equals it
			// passes.
			if (StringUtils.hasValue(controlRequestType)) {
				if (!controlReqType.equals(controlRequestType)) {
					continue;
				}
			}
			ControlRequestHandler controlReqHandler = entry.getValue();
			// Skipped by identity, so even a filter of 'help' gives an empty listing.
			if (this == controlReqHandler) {
				continue;
			}
			Map<String, String> propertyDefinitions = controlReqHandler.getPropertyDefinitions();
			// A handler returning null definitions is still listed, with an empty map.
			if (propertyDefinitions == null) {
				propertyDefinitions = Collections.EMPTY_MAP;
			}
			helpControlResponse.controlRequests.put(controlReqType, propertyDefinitions);
		}

		return helpControlResponse;
	}

	public static class HelpControlResponse extends AbstractControlResponse {
		private final Map<String, Map<String, String>> controlRequests = new HashMap<String, Map<String, String>>();

		@JsonValue
		public Map<String, Object> getValues() {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("controlRequests", controlRequests);
			return returnValues(values);
		}
	}
}
