/*
 * Base for control responses that carry an instance id; returnValues adds it to the given map in
 * place, overwriting any instanceId key, and returns that same map.
 */
package com.melravo.trace.lambda.core.handler.control;

import java.util.Map;

public abstract class AbstractControlResponse implements ControlResponse {

	protected String instanceId;

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	protected Map<String, Object> returnValues(Map<String, Object> values) {
		values.put("instanceId", instanceId);
		return values;
	}
}
