package com.opsgenie.sirocco.api.control;

/**
 * STAND-IN for the control request builder of the control API library that the Lambda handlers' control requests
 * come from, which can't be had here. The project only creates it, for callers who build control requests.
 */
public class ControlRequestBuilder {
}
