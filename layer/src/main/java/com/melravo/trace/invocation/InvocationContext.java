/*
 * Collects per-invocation state that grows as spans finish: resources merged by id, outgoing trace
 * links, separate agent and user tag maps, free-form properties and a reported flag. onSpan is the
 * main entry point: for each span it builds resources from the span's tags, merges them into the
 * map, adds the span's outgoing links and raises security flags through InvocationSupport. Every
 * collection is a concurrent map or a set built on one, so spans from several threads can feed the
 * same context.
 */
package com.melravo.trace.invocation;

import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.invocation.model.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class InvocationContext {

    private final MutableInvocation invocation;
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    /**
     * Outgoing links stay in this context, while incoming links go straight onto the invocation
     * through addIncomingTraceLink.
     */
    private final Set<String> outgoingTraceLinks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<String, Object> tags = new ConcurrentHashMap<>();
    private final Map<String, Object> userTags = new ConcurrentHashMap<>();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    /**
     * Volatile so a setReported call on one thread is seen by isReported on other threads; it only
     * ever goes from false to true.
     */
    private volatile boolean reported = false;

    public InvocationContext(MutableInvocation invocation) {
        this.invocation = invocation;
    }

    public MutableInvocation getInvocation() {
        return invocation;
    }

    /**
     * Gives a read-only live view over the map values, so later merges show through it.
     */
    public Collection<Resource> getResources() {
        return Collections.unmodifiableCollection(resources.values());
    }

    public void addIncomingTraceLink(String incomingTraceLink) {
        invocation.addIncomingTraceLink(incomingTraceLink);
    }

    public void addOutgoingTraceLink(String outgoingTraceLink) {
        outgoingTraceLinks.add(outgoingTraceLink);
    }

    public Set<String> getOutgoingTraceLinks() {
        return Collections.unmodifiableSet(outgoingTraceLinks);
    }

    public <T> T getAgentTag(final String name) {
        return (T) tags.get(name);
    }

    public Map<String, Object> getAgentTags() {
        return Collections.unmodifiableMap(tags);
    }

    /**
     * Null values are dropped here because the concurrent map rejects them; setAgentTags has no
     * such filter, so a null value in its argument throws.
     */
    public void setAgentTag(final String name, final Object value) {
        if (value != null) {
            tags.put(name, value);
        }
    }

    public void setAgentTags(Map<String, Object> tags) {
        this.tags.putAll(tags);
    }

    public <T> T removeAgentTag(final String name) {
        return (T) tags.remove(name);
    }

    public void removeAgentTags() {
        tags.clear();
    }

    public <T> T getTag(final String name) {
        return (T) userTags.get(name);
    }

    public Map<String, Object> getTags() {
        return Collections.unmodifiableMap(userTags);
    }

    public void setTag(final String name, final Object value) {
        if (value != null) {
            userTags.put(name, value);
        }
    }

    public void setTags(Map<String, Object> tags) {
        userTags.putAll(tags);
    }

    /**
     * Returns the existing value when the name is already set, otherwise stores value and returns
     * null; a null value throws because of the concurrent map.
     */
    public <T> T setTagIfAbsent(final String name, final T value) {
        return (T) userTags.putIfAbsent(name, value);
    }

    public <T> T removeTag(final String name) {
        return (T) userTags.remove(name);
    }

    public void removeTags() {
        userTags.clear();
    }

    public void onSpan(MelravoSpan span) {
        Collection<Resource> spanResources = getResources(span);
        if(spanResources != null) {
            spanResources.forEach(resource -> {
                String resourceId = resource.getId();
                // putIfAbsent keeps the first resource for an id atomically; later resources with
                // the same id are folded into it with merge rather than replacing it.
                Resource existingResource = resources.putIfAbsent(resourceId, resource);
                if(existingResource != null) {
                    existingResource.merge(resource);
                }
            });
        }

        Collection<String> traceLinks = getOutgoingTraceLinks(span);
        if(traceLinks != null) {
            outgoingTraceLinks.addAll(traceLinks);
        }

        checkSecurityIssue(span);
    }

    @SuppressWarnings("rawtypes")
    private static Collection<Resource> getResources(MelravoSpan span) {
        final Map<String, Object> tags = span.getTags();
        if(tags == null) {
            return null;
        }
        
        // Only spans tagged as topology vertices yield resources; a missing or false tag returns
        // null, which onSpan skips.
        Boolean topologyVertex = (Boolean) tags.get("topology.vertex");
        if(!Boolean.TRUE.equals(topologyVertex)) {
            return null;
        }

        final String className = span.getClassName();
        final String operationName = span.getOperationName();
        final String operationType = (String) tags.get("operation.type");
        final long duration = span.getDuration();
        // Boolean tags are compared with Boolean.TRUE so missing tags count as false; a true error
        // tag gives an error count of 1, and an empty error kind is stored as null.
        Boolean hasError = (Boolean) tags.get("error");
        String errorType = (String) tags.get("error.kind");
        Boolean hasSecurityViolation = (Boolean) tags.get("security.violated");
        Boolean hasSecurityBlock = (Boolean) tags.get("security.blocked");

        final List<Resource> spanResources = new ArrayList<Resource>();

        // Both span properties are read as collections, and the same trace link collection is
        // passed to every resource built below.
        final Collection<String> resourceTraceLinks = span.getProperty("MELRAVO::RESOURCE_TRACE_LINKS");
        final Collection<String> resourceNames = span.getProperty("MELRAVO::RESOURCE_NAMES");
        // With no resource names, the span yields one resource named after its operation.
        // Otherwise it yields one resource per name, each carrying the same counts and duration.
        // Example: two names and a 40 ms span give two resources, each with count 1 and
        // total/average/max 40.
        if(resourceNames == null || resourceNames.isEmpty()) {
			spanResources.add(new Resource(className, operationName, operationType, 1L,
					Boolean.TRUE.equals(hasError) ? 1L : 0L, StringUtils.hasValue(errorType) ? errorType : null, duration, duration,
					duration, Boolean.TRUE.equals(hasSecurityViolation) ? 1L : 0L, Boolean.TRUE.equals(hasSecurityBlock) ? 1L : 0L,
					resourceTraceLinks));
		} else {
			final List<Resource> resources = resourceNames.stream()
					.map(resourceName -> new Resource(className, resourceName, operationType, 1L,
							Boolean.TRUE.equals(hasError) ? 1L : 0L, StringUtils.hasValue(errorType) ? errorType : null, duration,
							duration, duration, Boolean.TRUE.equals(hasSecurityViolation) ? 1L : 0L,
							Boolean.TRUE.equals(hasSecurityBlock) ? 1L : 0L, resourceTraceLinks))
					.collect(Collectors.toList());
			spanResources.addAll(resources);
		}

        return spanResources;
    }

    @SuppressWarnings("rawtypes")
    private Collection<String> getOutgoingTraceLinks(MelravoSpan span) {
        final Map<String, Object> tags = span.getTags();
        if(tags == null) {
            return null;
        }
        
        // Returns the trace.links tag as it is, or null when it is absent; onSpan adds its
        // elements to the outgoing links.
        return (Collection) tags.get("trace.links");
    }

    private void checkSecurityIssue(MelravoSpan span) {
        // Security flags are raised through InvocationSupport rather than on this context's own
        // tag map; only true values are passed on, so a flag once set is never cleared here.
        if(Boolean.TRUE.equals(span.getTag("security.blocked"))) {
            InvocationSupport.setAgentTag("security.blocked", true);
        }

        if(Boolean.TRUE.equals(span.getTag("security.violated"))) {
            InvocationSupport.setAgentTag("security.violated", true);
        }
    }

    public <T> T getProperty(String name) {
        return (T) properties.get(name);
    }

    /**
     * A null name or value throws, as with the other unfiltered writes to the concurrent maps
     * here.
     */
    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public <T> T putPropertyIfAbsent(String name, T value) {
        return (T) properties.putIfAbsent(name, value);
    }

    public <T> T removeProperty(String name) {
        return (T) properties.remove(name);
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported() {
        this.reported = true;
    }

}
