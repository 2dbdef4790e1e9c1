/*
 * Builds a new ApplicationInfo on each call from the melravo.application.* properties that
 * PropertyUtils exposes, so a property changed between calls shows up in the next result.
 */
package com.melravo.trace.common.app.impl;

import com.melravo.trace.common.app.ApplicationInfo;
import com.melravo.trace.common.app.ApplicationInfoProvider;
import com.melravo.trace.common.util.PropertyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Provides the application information from the <code>melravo.application.*</code> properties. The instance id
 * defaults to one generated for this JVM, the runtime to <code>java</code> and its version to the JVM's.
 * Each <code>melravo.application.tag.&lt;name&gt;</code> property gives the application tag <code>&lt;name&gt;</code>.
 */
public class PropertyAwareApplicationInfoProvider implements ApplicationInfoProvider {

    private static final String PROP_PREFIX = "melravo.application.";
    private static final String TAG_PROP_PREFIX = PROP_PREFIX + "tag.";
    /**
     * Generated once when this class is initialized, so each call reports the same instance id
     * unless the instanceid property overrides it.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    @Override
    public ApplicationInfo getApplicationInfo() {
        // A fresh map is made on each call, so a caller can change it without touching later
        // results.
        Map<String, Object> applicationTags = new HashMap<>();
        for (Map.Entry<String, String> property : PropertyUtils.getProperties().entrySet()) {
            if (property.getKey().startsWith(TAG_PROP_PREFIX)) {
                // The prefix is cut off to form the tag name, so melravo.application.tag.team=core
                // gives the tag team with the value core.
                applicationTags.put(property.getKey().substring(TAG_PROP_PREFIX.length()), property.getValue());
            }
        }
        // The arguments follow the ApplicationInfo constructor's order, and id, names, version and
        // stage get no default here.
        return new ApplicationInfo(
                PropertyUtils.getStringProperty(PROP_PREFIX + "id"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "instanceid", INSTANCE_ID),
                PropertyUtils.getStringProperty(PROP_PREFIX + "domainname"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "classname"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "name"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "version"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "stage"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "runtime", "java"),
                PropertyUtils.getStringProperty(PROP_PREFIX + "runtimeversion", System.getProperty("java.version")),
                applicationTags);
    }
}
