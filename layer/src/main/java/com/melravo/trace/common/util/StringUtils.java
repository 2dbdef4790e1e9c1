package com.melravo.trace.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utilities for strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Whitespace-only text is not empty here, because nothing is trimmed.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean hasValue(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * @return the given text in upper case, or null if it is null
     */
    public static String toUpperCase(String str) {
        // Locale.ENGLISH keeps the result independent of the default locale. For example, "i"
        // becomes "I" even under a Turkish locale.
        return str != null ? str.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Compresses the given text with GZip and encodes the result with Base64.
     *
     * @param str the text to compress
     * @return the compressed and encoded text
     */
    public static String compressAndEncode(String str) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream must be closed before the bytes are read, because closing writes the
        // trailer. Reading the bytes earlier would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Decodes the given Base64 text and decompresses the result with GZip: the reverse of
     * {@link #compressAndEncode(String)}.
     *
     * @param str the compressed and encoded text
     * @return the original text
     */
    public static String decodeAndDecompress(String str) throws IOException {
        // Invalid Base64 throws IllegalArgumentException, and bytes that are not gzip data throw
        // IOException.
        byte[] compressed = Base64.getDecoder().decode(str);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(IOUtils.readAll(gzip), StandardCharsets.UTF_8);
        }
    }
}
