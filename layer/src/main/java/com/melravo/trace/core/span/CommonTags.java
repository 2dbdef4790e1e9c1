package com.melravo.trace.core.span;

/**
 * List of few common tags.
 */
public interface CommonTags {

    /**
     * If the Span represents an error condition
     */
    String ERROR = "error";

    /**
     * Kind of the exception associated with the error. Applies when {@link #ERROR} tag is present
     */
    String ERROR_KIND = "error.kind";

    /**
     * Message from the exception associated with the error. Applies when {@link #ERROR} tag is
     * present
     */
    String ERROR_MESSAGE = "error.message";

    /**
     * The error stack of the exception associated with the error. Applies when {@link #ERROR} tag is
     * present
     */
    String ERROR_STACK = "error.stack";

    /**
     * Type of the operation
     */
    String OPERATION_TYPE = "operation.type";

    /**
     * Error code
     */
    String ERROR_CODE = "error.code";

    /**
     * Error object
     */
    String ERROR_OBJECT = "error.object";

    /**
     * Domain name of the trigger
     */
    String TRIGGER_DOMAIN_NAME = "trigger.domainName";

    /**
     * Class name of the trigger
     */
    String TRIGGER_CLASS_NAME = "trigger.className";

    /**
     * Operation names of the trigger
     */
    String TRIGGER_OPERATION_NAMES = "trigger.operationNames";

    /**
     * Resource names of the trigger
     */
    String TRIGGER_RESOURCE_NAMES = "trigger.resourceNames";

    /**
     * Trigger data
     */
    String TRIGGER_DATA = "trigger.data";

    /**
     * Response data
     */
    String RESPONSE_DATA = "response.data";

    /**
     * Vertex associated with the span
     */
    String TOPOLOGY_VERTEX = "topology.vertex";

    /**
     * Trace link
     */
    String TRACE_LINKS = "trace.links";

    /**
     * Trace incoming links
     */
    String INCOMING_TRACE_LINKS = "trace.links.incoming";

    /**
     * Security blocked
     */
    String SECURITY_BLOCKED = "security.blocked";

    /**
     * Security violated
     */
    String SECURITY_VIOLATED = "security.violated";

    /**
     * Total duration of all resources involved
     */
    String RESOURCES_TOTAL_DURATION = "resources.total.duration";

    /**
     * Status code of status span.
     */
    String STATUS_CODE = "status.code";

    /**
     * Status description of status span.
     */
    String STATUS_DESCRIPTION = "status.description";

    /**
     * Kind of span
     */
    String SPAN_KIND = "span.kind";

}
