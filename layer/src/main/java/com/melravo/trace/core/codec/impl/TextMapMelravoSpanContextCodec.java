/*
 * The codec moves a span context to and from a text map through three key names. Inject writes
 * only the ids that are not null. Extract lower-cases each entry name before comparing it with the
 * key names, so a key matches only if its name is all lower case. The result is null whenever no
 * trace id is found.
 */
package com.melravo.trace.core.codec.impl;

import com.melravo.trace.core.codec.MelravoSpanContextCodec;
import com.melravo.trace.core.codec.MelravoSpanContextKeys;
import com.melravo.trace.core.span.MelravoFormat;
import com.melravo.trace.core.span.MelravoSpanContext;
import com.melravo.trace.core.span.MelravoTextMap;
import com.melravo.trace.core.span.impl.StandardMelravoSpanContext;

import java.util.Locale;
import java.util.Map;

/**
 * Codec of the {@link MelravoFormat.Builtin#TEXT_MAP} format: the trace, transaction and span ids go into entries
 * named by {@link MelravoSpanContextKeys}. Names are read case-insensitively.
 */
public class TextMapMelravoSpanContextCodec implements MelravoSpanContextCodec<MelravoTextMap> {

    private final MelravoFormat<MelravoTextMap> format;

    public TextMapMelravoSpanContextCodec() {
        // The public constructor binds the codec to TEXT_MAP; subclasses pass another format to
        // the protected constructor and keep the same key handling.
        this(MelravoFormat.Builtin.TEXT_MAP);
    }

    protected TextMapMelravoSpanContextCodec(MelravoFormat<MelravoTextMap> format) {
        this.format = format;
    }

    @Override
    public MelravoFormat<MelravoTextMap> getFormat() {
        return format;
    }

    @Override
    public void inject(MelravoSpanContext spanContext, MelravoTextMap carrier) {
        // Null ids are skipped, so a context without a transaction id adds only two entries to the
        // carrier.
        putIfNotNull(carrier, MelravoSpanContextKeys.TRACE_ID.getName(), spanContext.getTraceId());
        putIfNotNull(carrier, MelravoSpanContextKeys.TRANSACTION_ID.getName(), spanContext.getTransactionId());
        putIfNotNull(carrier, MelravoSpanContextKeys.SPAN_ID.getName(), spanContext.getSpanId());
    }

    private static void putIfNotNull(MelravoTextMap carrier, String key, String value) {
        if (value != null) {
            carrier.put(key, value);
        }
    }

    /**
     * @return the remote span context of the carrier, or null if the carrier has no trace id
     */
    @Override
    public MelravoSpanContext extract(MelravoTextMap carrier) {
        String traceId = null;
        String transactionId = null;
        String spanId = null;
        // When two entries differ only in the case of their names, the value seen later in
        // iteration order wins.
        for (Map.Entry<String, String> entry : carrier) {
            String key = entry.getKey().toLowerCase(Locale.ENGLISH);
            if (key.equals(MelravoSpanContextKeys.TRACE_ID.getName())) {
                traceId = entry.getValue();
            } else if (key.equals(MelravoSpanContextKeys.TRANSACTION_ID.getName())) {
                transactionId = entry.getValue();
            } else if (key.equals(MelravoSpanContextKeys.SPAN_ID.getName())) {
                spanId = entry.getValue();
            }
        }
        // A span id or transaction id without a trace id still yields null.
        if (traceId == null) {
            return null;
        }
        return new StandardMelravoSpanContext(traceId, transactionId, spanId, null, null, true, true);
    }
}
