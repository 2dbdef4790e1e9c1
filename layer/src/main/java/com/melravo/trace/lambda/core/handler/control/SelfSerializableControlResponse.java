/*
 * Control response that writes its own text instead of being mapped to JSON.
 */
package com.melravo.trace.lambda.core.handler.control;

public interface SelfSerializableControlResponse extends ControlResponse {
	String serialize();
}
