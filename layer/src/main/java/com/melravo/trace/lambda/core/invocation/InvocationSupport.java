package com.melravo.trace.lambda.core.invocation;

import com.melravo.trace.invocation.BaseInvocationSupport;
import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.invocation.model.MutableInvocation;
import com.melravo.trace.lambda.core.invocation.plugin.InvocationLambdaHandlerPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *   Support methods for {@link Invocation}s. You can use these methods to collect additional data for
 *   invocations.
 */
public final class InvocationSupport extends BaseInvocationSupport {
    /**
     *  Holds agent tags for the current invocation
     */
    private final static Map<String, Object> tags = new ConcurrentHashMap<>();

    /**
     * User tags, kept apart from agent tags; like them they live in a static map shared by every
     * caller, and the handler plugin clears both at each invocation start and after each report.
     */
    private final static Map<String, Object> userTags = new ConcurrentHashMap<>();

    private InvocationSupport() {
    }

    /**
     *  Returns the current {@link Invocation}
     *
     *  @return current {@link Invocation}
     */
    public static Invocation getCurrentInvocation() {
        // May be null outside an invocation, since the plugin sets the current invocation only in
        // onRequest and clears it in finalize.
        return InvocationLambdaHandlerPlugin.getCurrentInvocation();
    }


    /**
     *  Sets the current invocation's application resource name. This method is useful for setting the base url for http invocations,
     *  message-queue name for event-driven invocations etc.
     *
     *  @param applicationResourceName Application resource name for the current {@link Invocation}
     */
    public static void setApplicationResourceName(String applicationResourceName) {
        Invocation invoc = getCurrentInvocation();

        // The instanceof check also rejects null, so with no current invocation the call is a
        // silent no-op.
        if (invoc instanceof MutableInvocation) {
            ((MutableInvocation)invoc).setApplicationResourceName(applicationResourceName);
        }
    }


    /**
     *  Returns agent tag value associated with specified tag name.
     *
     *  @param name Tag name
     *  @param <T> Target tag class
     *  @return Tag value, null if no tag present.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getAgentTag(final String name) {
        return (T)tags.get(name);
    }


    /**
     * Read-only live view: later puts and clears on the backing map show through, so copy it if a
     * stable snapshot is needed.
     */
    public static Map<String, Object> getAgentTags() {
        return Collections.unmodifiableMap(tags);
    }

    /**
     *  Sets agent tag value. If the specified value is null, the tag is ignored.
     *
     *  @param name Tag name
     *  @param value Tag value ({@code null} values are ignored)
     */
    public static void setAgentTag(final String name, final Object value) {
        // ConcurrentHashMap rejects null values, so skipping them here avoids a
        // NullPointerException as well as storing nothing.
        if (value != null)
            tags.put(name, value);
    }


    /**
     *  Sets agent tag values.
     *
     *  @param tags Tags to be added
     */
    public static void setAgentTags(Map<String, Object> tags) {
        // Unlike setAgentTag this does not filter nulls; a null value in the map makes
        // ConcurrentHashMap throw, and a null map throws too.
        InvocationSupport.tags.putAll(tags);
    }

    /**
     * The cast is unchecked, so a wrong target type fails only where the caller uses the result,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T removeAgentTag(String name) {
        return (T)tags.remove(name);
    }


    public static void removeAgentTags() {
        tags.clear();
    }

    /**
     *  Returns user tag value associated with specified tag name. User tags are used to define additional static attributes to {@link Invocation}.
     *
     *  @param name Tag name
     *  @param <T> Target tag class
     *  @return Tag value, null if there is no tag associated with the specified tag name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getTag(final String name) {
        return (T)userTags.get(name);
    }

    /**
     * Read-only live view of the user tags; it reflects later changes and is emptied by
     * removeTags.
     */
    public static Map<String, Object> getTags() {
        return Collections.unmodifiableMap(userTags);
    }

    /**
     *  Sets user tag with the specified value. If the specified value is null, the tag is ignored. User tags are used to define
     *  additional static attributes to {@link Invocation}.
     *
     *  @param name Tag name
     *  @param value Tag value ({@code null} values are ignored)
     */
    public static void setTag(final String name, final Object value) {
        // ConcurrentHashMap rejects null values, so null is dropped rather than stored.
        if (value != null)
            userTags.put(name, value);
    }

    /**
     *  Sets user tags with the specified values. User tags are used to define additional static attributes to {@link Invocation}.
     *
     *  @param tags Tags to be added
     */
    public static void setTags(Map<String, Object> tags) {
        // No null filtering here: a null value or null map throws from ConcurrentHashMap.
        userTags.putAll(tags);
    }


    /**
     *  Removes user attribute associated with the specified tag name (if any). User tags are used to define additional static attributes to {@link Invocation}.
     *
     *  @param name Tag name
     *  @param <T> Returned value class
     *  @return The previous value associated with tag name, null if there is no tag associated with the specified tag name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T removeTag(String name) {
        return (T)userTags.remove(name);
    }

    /**
     *  Removes all user tags. User tags are used to define additional static attributes to {@link Invocation}.
     */
    public static void removeTags() {
        userTags.clear();
    }
    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param error Occurred error.
     */
    public static void setError(Throwable error) {
        // Every setError overload does nothing when called outside an invocation, because the
        // current invocation is then null.
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();

        if (invoc != null) {
            invoc.setError(error);
        }
    }

    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param error Occurred error.
     *  @param errorCode Error code.
     */
    public static void setError(Throwable error, int errorCode) {
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();

        if (invoc != null) {
            invoc.setError(error);
            invoc.setErrorCode(errorCode);
            // The code is written both to the invocation field and as the "error.code" tag so it
            // shows up in either place.
            invoc.setTag("error.code", errorCode);
        }
    }

    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param errorType The class of the throwable
     *  @param errorMessage The message contained in the Throwable
     */
    public static void setError(Class<? extends Throwable> errorType, String errorMessage) {
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();
        if (invoc != null) {
            invoc.setErroneous(true);
            // errorType must not be null; getName() would throw before any field was set.
            invoc.setErrorType(errorType.getName());
            // A null message is stored as an empty string, both in the field and in the
            // "error.message" tag.
            invoc.setErrorMessage(errorMessage != null ? errorMessage : "");

            invoc.setTag("error", true);
            invoc.setTag("error.kind", errorType.getName());
            invoc.setTag("error.message", errorMessage != null ? errorMessage : "");
        }
    }

    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param errorType The class of the throwable
     *  @param errorMessage The message contained in the Throwable
     *  @param errorCode Error code.
     */
    public static void setError(Class<? extends Throwable> errorType, String errorMessage, int errorCode) {
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();
        if (invoc != null) {
            invoc.setErroneous(true);
            invoc.setErrorType(errorType.getName());
            invoc.setErrorMessage(errorMessage != null ? errorMessage : "");
            invoc.setErrorCode(errorCode);

            invoc.setTag("error", true);
            invoc.setTag("error.kind", errorType.getName());
            invoc.setTag("error.message", errorMessage != null ? errorMessage : "");
            invoc.setTag("error.code", errorCode);
        }
    }

    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param errorType The type name of the error
     *  @param errorMessage The message of the error
     */
    public static void setError(String errorType, String errorMessage) {
        // Unlike the Class overloads, a null errorType is passed through as is to both the field
        // and the "error.kind" tag.
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();
        if (invoc != null) {
            invoc.setErroneous(true);
            invoc.setErrorMessage(errorMessage != null ? errorMessage : "");
            invoc.setErrorType(errorType);

            invoc.setTag("error", true);
            invoc.setTag("error.kind", errorType);
            invoc.setTag("error.message", errorMessage != null ? errorMessage : "");
        }
    }

    /**
     *  Logs specified error occurred during the current invocation process.
     *
     *  @param errorType The type name of the error
     *  @param errorMessage The message of the error
     *  @param errorCode Error code.
     */
    public static void setError(String errorType, String errorMessage, int errorCode) {
        MutableInvocation invoc = InvocationLambdaHandlerPlugin.getCurrentInvocation();
        if (invoc != null) {
            invoc.setErroneous(true);
            invoc.setErrorMessage(errorMessage != null ? errorMessage : "");
            invoc.setErrorType(errorType);
            invoc.setErrorCode(errorCode);

            invoc.setTag("error", true);
            invoc.setTag("error.kind", errorType);
            invoc.setTag("error.message", errorMessage != null ? errorMessage : "");
            invoc.setTag("error.code", errorCode);
        }
    }
}
