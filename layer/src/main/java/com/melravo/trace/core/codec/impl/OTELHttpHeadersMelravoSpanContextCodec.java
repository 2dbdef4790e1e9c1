package com.melravo.trace.core.codec.impl;

import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.codec.OTELSpanContextKeys;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoTextMap;
import com.melravo.trace.core.span.impl.StandardMelravoSpanContext;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the trace id and the parent span id of a <code>traceparent</code> header
 * (<code>version-traceid-parentid-flags</code>, lower-case hex); the span context is sampled when the flags say
 * so. Nothing writes these headers, so the codec only reads them.
 */
public class OTELHttpHeadersMelravoSpanContextCodec implements MelravoSpanContextCodec<MelravoTextMap> {

    /**
     * The whole trimmed value must match. The groups are trace id (32 hex), parent span id (16
     * hex) and flags (2 hex); upper-case hex fails.
     */
    private static final Pattern TRACEPARENT =
            Pattern.compile("[0-9a-f]{2}-([0-9a-f]{32})-([0-9a-f]{16})-([0-9a-f]{2})");
    private static final String INVALID_TRACE_ID = "00000000000000000000000000000000";

    @Override
    public MelravoFormat<MelravoTextMap> getFormat() {
        return OTELMelravoFormat.OTEL_HTTP_HEADERS;
    }

    @Override
    public void inject(MelravoSpanContext spanContext, MelravoTextMap carrier) {
        throw new UnsupportedOperationException("The OTEL headers are only read");
    }

    /**
     * @return the remote span context of the carrier, or null if it has no valid traceparent
     */
    @Override
    public MelravoSpanContext extract(MelravoTextMap carrier) {
        for (Map.Entry<String, String> entry : carrier) {
            if (OTELSpanContextKeys.TRACEPARENT.getName().equals(entry.getKey().toLowerCase(Locale.ENGLISH))) {
                Matcher matcher = TRACEPARENT.matcher(entry.getValue().trim());
                if (matcher.matches() && !INVALID_TRACE_ID.equals(matcher.group(1))) {
                    // Only the lowest flag bit counts. Flags 01 or 03 give true; 00 or 02 give
                    // false.
                    boolean sampled = (Integer.parseInt(matcher.group(3), 16) & 1) == 1;
                    // The first matching traceparent returns. A malformed one, or one whose trace
                    // id equals INVALID_TRACE_ID, is skipped and later entries are still tried.
                    return new StandardMelravoSpanContext(matcher.group(1), null, matcher.group(2), null, null,
                            sampled, true);
                }
            }
        }
        return null;
    }
}
