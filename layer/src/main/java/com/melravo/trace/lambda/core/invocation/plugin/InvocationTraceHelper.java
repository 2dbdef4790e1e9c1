/*
 * Turns the spans recorded during one invocation into resource summaries and trace links on that
 * invocation's record. processInvocationAccordingToTrace reads the tracer's recorded spans and
 * skips the invocation's own span. It turns each topology-vertex span into one Resource per
 * resource name and merges Resources that share type, name and operation. It also lifts security
 * flags onto the record, gathers outgoing links from span tags and from the static set, and
 * attaches the static incoming links. Both link sets are static and shared: the plugin clears
 * incoming links at request start and end, and outgoing links are cleared whenever an invocation
 * is processed.
 */
package com.melravo.trace.lambda.core.invocation.plugin;

import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;
import com.melravo.trace.lambda.core.invocation.InvocationSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class InvocationTraceHelper {
    /**
     * Backed by a ConcurrentHashMap, so adds and clears from different threads need no outside
     * locking.
     */
    private static final Set<String> incomingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Links added explicitly; each invocation processed takes them in and clears them.
     */
    private static final Set<String> outgoingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<>());


    private InvocationTraceHelper() {

    }


    /**
     * Returns null when the span has no tags or is not marked as a topology vertex. Otherwise it
     * returns one Resource per name in the span's resource-names property, or one named after the
     * operation when that property is null or empty. Each Resource starts with count 1, an error
     * count of 1 or 0, and the span duration in all three time slots, ready for merging.
     */
    private static Collection<Resource> getResources(MelravoSpan span) {
        Map<String, Object> tags = span.getTags();

        if (tags == null) {
            return null;
        }

        // These casts expect Boolean and String tag values; a tag of another type throws
        // ClassCastException.
        Boolean topologyVertex = (Boolean) tags.get("topology.vertex");

        if (!Boolean.TRUE.equals(topologyVertex)) {
            return null;
        }

        String resourceType = span.getClassName();

        String resourceNameDefault = span.getOperationName();

        String operation = (String) tags.get("operation.type");

        long time = span.getDuration();

        Boolean error = (Boolean) tags.get("error");
        String errorType = (String) tags.get("error.kind");
        Boolean securityViolated = (Boolean) tags.get("security.violated");
        Boolean securityBlocked = (Boolean) tags.get("security.blocked");

        List<Resource> resources = new ArrayList<>();

        Collection<String> resourceTraceLinks = span.getProperty("MELRAVO::RESOURCE_TRACE_LINKS");

        Collection<String> names = span.getProperty("MELRAVO::RESOURCE_NAMES");

        if (names == null || names.isEmpty()) {
            resources.add(
                    new Resource(
                            resourceType,
                            resourceNameDefault,
                            operation,
                            1,
                            Boolean.TRUE.equals(error) ? 1 : 0,
                            StringUtils.hasValue(errorType) ? errorType : null,
                            time,
                            time,
                            time,
                            Boolean.TRUE.equals(securityViolated) ? 1 : 0,
                            Boolean.TRUE.equals(securityBlocked) ? 1 : 0,
                            resourceTraceLinks
                    )
            );
        } else {
            // For example, names [a, b] yield two Resources that share type, operation, error and
            // time but differ in name.
            List<Resource> resourceList = names
                    .stream()
                    .map(name -> new Resource(
                            resourceType,
                            name,
                            operation,
                            1,
                            Boolean.TRUE.equals(error) ? 1 : 0,
                            StringUtils.hasValue(errorType) ? errorType : null,
                            time,
                            time,
                            time,
                            Boolean.TRUE.equals(securityViolated) ? 1 : 0,
                            Boolean.TRUE.equals(securityBlocked) ? 1 : 0,
                            resourceTraceLinks
                    ))
                    .collect(Collectors.toList());

            resources.addAll(resourceList);
        }

        return resources;
    }

    public static void addIncomingTraceLink(String link) {
        incomingTraceLinks.add(link);
    }

    public static void addIncomingTraceLinks(Collection<String> links) {
        incomingTraceLinks.addAll(links);
    }

    public static void removeIncomingTraceLinks() {
        incomingTraceLinks.clear();
    }


    public static void addOutgoingTraceLink(String link) {
        outgoingTraceLinks.add(link);
    }


    public static void addOutgoingTraceLinks(Collection<String> links) {
        outgoingTraceLinks.addAll(links);
    }


    @SuppressWarnings("unchecked")
    private static Collection<String> getOutgoingTraceLinks(MelravoSpan span) {
        Map<String, Object> tags = span.getTags();

        if (tags == null) {
            return null;
        }

        return (Collection<String>) tags.get("trace.links");
    }

    /**
     * Processes current invocation according to traces
     */
    public static void processInvocationAccordingToTrace(MutableInvocation invocation) {
        // When trace support is off it returns early and changes nothing, so the static outgoing
        // links stay for a later call.
        if (!InvocationSupport.isTraceSupportEnabled()) {
            return;
        }

        Collection<MelravoSpan> spans = TraceSupport.getTracer().spanRecorder().get();

        Map<String, Resource> resources = new HashMap<>();

        // This local set hides the static field of the same name, which is reached below through
        // the class name.
        Set<String> outgoingTraceLinks = new HashSet<>();

        for (MelravoSpan span : spans) {
            // The invocation's own span is skipped, so it is not counted as a resource or used as
            // a source of links.
            if (span.getId().equals(invocation.getSpanId())) {
                continue;
            }

            // These flags are only ever set to true here, so one blocked or violated span marks
            // the whole invocation.
            if (Boolean.TRUE.equals(span.getTag("security.blocked"))) {
                invocation.setTag("security.blocked", true);
            }

            if (Boolean.TRUE.equals(span.getTag("security.violated"))) {
                invocation.setTag("security.violated", true);
            }

            Collection<Resource> resourcesForSpan = getResources(span);

            if (resourcesForSpan != null) {
                resourcesForSpan.forEach(currentResource -> {
                    // Key example: type HTTP, name api and operation GET give "$HTTP$api$GET$"; a
                    // null part prints as "null".
                    String resourceKey = String.format(
                            "$%s$%s$%s$",
                            currentResource.getResourceType(),
                            currentResource.getResourceName(),
                            currentResource.getResourceOperation()
                    );

                    // The first Resource for a key is kept, and later ones with the same key are
                    // merged into it, so repeated calls to one resource become one entry.
                    Resource existingResource =
                            resources.putIfAbsent(
                                    resourceKey,
                                    currentResource
                            );
                    if (existingResource != null) {
                        existingResource.merge(currentResource);
                    }
                });
            }

            Collection<String> spanTraceLinks = getOutgoingTraceLinks(span);
            if (spanTraceLinks != null) {
                outgoingTraceLinks.addAll(spanTraceLinks);
            }
        }

        // Links added explicitly through addOutgoingTraceLink are combined with those found in
        // span tags, and cleared so the next invocation does not report them again.
        outgoingTraceLinks.addAll(InvocationTraceHelper.outgoingTraceLinks);
        InvocationTraceHelper.outgoingTraceLinks.clear();

        invocation.setResources(resources.values());
        invocation.setOutgoingTraceLinks(outgoingTraceLinks);
        invocation.setIncomingTraceLinks(incomingTraceLinks);

        // The spans read above are reported and taken out, so each counts in one invocation only.
        TraceSupport.getTracer().reportSpans();
    }
}
