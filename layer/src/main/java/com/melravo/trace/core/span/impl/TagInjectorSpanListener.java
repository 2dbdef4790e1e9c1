/*
 * Adds a fixed set of tags to each span it is given, either when the span is initialized or, if
 * injectOnFinish is set, when it finishes, so exactly one of the two callbacks does the work.
 */
package com.melravo.trace.core.span.impl;

import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanListener;

import java.util.Collections;
import java.util.Map;

public class TagInjectorSpanListener implements MelravoSpanListener {
    /**
     * Read once when the class loads, and used only by the map constructor when the config has no
     * injectOnFinish key.
     */
    private static final boolean DEFAULT_INJECT_ON_FINISH = PropertyUtils.getBooleanProperty("melravo.trace.span.listener.taginjector.injectonfinish", false);

    private final boolean injectOnFinish;
    private final Map<String, Object> tagsToInject;

    public TagInjectorSpanListener(boolean injectOnFinish, Map<String, Object> tagsToInject) {
        this.injectOnFinish = injectOnFinish;
        this.tagsToInject = tagsToInject;
    }

    public TagInjectorSpanListener(Map<String, Object> config) {
        // A key that is present with a null or non-Boolean value makes the boolean cast throw,
        // since getOrDefault returns the default only for absent keys.
        this(
            (boolean)config.getOrDefault("injectOnFinish", DEFAULT_INJECT_ON_FINISH),
            (Map<String, Object>)config.getOrDefault("tags", Collections.emptyMap())
        );
    }

    @Override
    public void onSpanStarted(MelravoSpan span) {
    }

    @Override
    public void onSpanInitialized(MelravoSpan span) {
        if (!injectOnFinish) {
            injectTags(span);
        }
    }

    @Override
    public void onSpanFinished(MelravoSpan span) {
        if (injectOnFinish) {
            injectTags(span);
        }
    }

    @Override
    public boolean failOnError() {
        return true;
    }

    protected void injectTags(MelravoSpan span) {
        // A null tag map, which the first constructor allows, means nothing is injected.
        if (tagsToInject != null) {
            for (Map.Entry<String, Object> e : tagsToInject.entrySet()) {
                span.setTag(e.getKey(), e.getValue());
            }
        }
    }
}
