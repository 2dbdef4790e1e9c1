package com.melravo.trace.core.codec.impl;

import com.melravo.trace.core.span.MelravoFormat;

/**
 * Codec of the {@link MelravoFormat.Builtin#HTTP_HEADERS} format: the same entries as the text map, as headers.
 */
public class HttpHeadersMelravoSpanContextCodec extends TextMapMelravoSpanContextCodec {

    public HttpHeadersMelravoSpanContextCodec() {
        // Only the format differs. Header names are still matched case-insensitively, as in the
        // text map.
        super(MelravoFormat.Builtin.HTTP_HEADERS);
    }
}
