/*
 * Common type for control request results, exposing the responding instance's id.
 */
package com.melravo.trace.lambda.core.handler.control;

public interface ControlResponse {
	String getInstanceId();
}
