package com.melravo.trace.core.span;

import com.melravo.trace.common.model.MutableMonitoringData;

import java.util.Map;

/**
 * Setters return MelravoSpan rather than this mutable type, so a chained call continues on the
 * read interface.
 */
public interface MelravoMutableSpan extends MelravoSpan, MutableMonitoringData {

    /**
     * Overridden only to make the MelravoSpan return type explicit.
     */
    @Override
    MelravoSpan setOperationName(String operationName);

    MelravoSpan setServiceName(String serviceName);

    MelravoSpan setClassName(String className);

    MelravoSpan setDomainName(String domainName);

    MelravoSpan setTags(Map<String, Object> tags);

    MelravoSpan removeTag(String tag);

    MelravoSpan setProperties(Map<String, Object> properties);

}
