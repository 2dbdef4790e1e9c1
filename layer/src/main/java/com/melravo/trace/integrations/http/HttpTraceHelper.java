package com.melravo.trace.integrations.http;

import com.melravo.trace.core.span.MelravoSpan;

import java.util.Arrays;
import java.util.List;

/**
 * Rules shared by the HTTP integrations: which paths are not traced, how a path names a resource and which status
 * codes are errors.
 */
public final class HttpTraceHelper {

    /** Static resources are not traced */
    private static final List<String> IGNORED_PATH_SUFFIXES = Arrays.asList(
            ".html", ".js", ".css", ".scss", ".jpeg", ".jpg", ".png", ".svg", ".ico", ".ttf", ".woff", ".woff2", ".eot");

    private HttpTraceHelper() {
    }

    /**
     * @return true for the root path and static resources
     */
    public static boolean isIgnoredPath(String path) {
        // The path must not be null; unlike getNormalizedPath, this method has no null check.
        if (path.equals("/")) {
            return true;
        }
        for (String suffix : IGNORED_PATH_SUFFIXES) {
            // Matching is case-sensitive, so "/logo.PNG" is still traced. Only the exact path "/"
            // counts as the root, so "//" is not ignored.
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the path without trailing '/', or "/" for an empty path
     */
    public static String getNormalizedPath(String path) {
        int end = path == null ? 0 : path.length();
        // For example, "/api/users//" becomes "/api/users", while "///", "" and null all become
        // "/".
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return end == 0 ? "/" : path.substring(0, end);
    }

    public static boolean isErroneousStatusCode(int statusCode) {
        // Both client errors (4xx) and server errors (5xx) count, so a 404 marks the span as an
        // error.
        return statusCode >= 400;
    }

    /**
     * Tags the span with the error of an erroneous status code.
     *
     * @return true if the status code is erroneous
     */
    public static boolean setErrorTagsIfErroneous(MelravoSpan span, int statusCode) {
        if (!isErroneousStatusCode(statusCode)) {
            return false;
        }
        // If valueOf gives null, the kind becomes UNKNOWN_HTTP_ERROR and the message is the code,
        // one space, then that name.
        HttpStatus httpStatus = HttpStatus.valueOf(statusCode);
        String statusName = httpStatus != null ? httpStatus.name() : "UNKNOWN_HTTP_ERROR";
        span.setTag("error", true);
        span.setTag("error.kind", statusName);
        span.setTag("error.message", String.format("%d %s", statusCode, statusName));
        span.setTag("error.code", statusCode);
        return true;
    }
}
