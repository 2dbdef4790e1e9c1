package com.melravo.trace.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utilities for exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Rethrows the given error as it is, checked or not, without wrapping it or declaring it.
     * The return type only lets callers write {@code return sneakyThrow(t)}; nothing is ever returned.
     *
     * @param error the error to rethrow
     * @param <T> the type that the caller would return
     * @return never returns
     */
    public static <T> T sneakyThrow(Throwable error) {
        // E is inferred as RuntimeException, so no throws clause is needed. Erasure makes the cast
        // a no-op, and the original checked exception is thrown unchanged.
        ExceptionUtils.<RuntimeException>throwAs(error);
        // Never reached. This is present only so the method compiles with a return type.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAs(Throwable error) throws E {
        throw (E) error;
    }

    /**
     * @param error the error
     * @return the stack trace of the error, with its causes, as printed by {@link Throwable#printStackTrace()}
     */
    public static String toString(Throwable error) {
        StringWriter stackTrace = new StringWriter();
        error.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }
}
