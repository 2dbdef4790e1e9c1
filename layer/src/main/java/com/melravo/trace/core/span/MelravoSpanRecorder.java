/*
 * Declares a span store: add puts spans in, while the get and remove overloads return spans for
 * the whole store, for one trace id, or for one trace and transaction id.
 */
package com.melravo.trace.core.span;

import java.util.Collection;
import java.util.Map;

public interface MelravoSpanRecorder {

    Collection<MelravoSpan> get();

    Map<String, Collection<MelravoSpan>> get(String traceId);

    Collection<MelravoSpan> get(String traceId, String transactionId);

    void add(MelravoSpan span);

    Collection<MelravoSpan> remove(String traceId, String transactionId);

    Map<String, Collection<MelravoSpan>> remove(String traceId);

    Collection<MelravoSpan> remove();

    void clear();

    void stopRecording();

}
