package com.opsgenie.sirocco.api.control;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * STAND-IN for the constants of the control API library that the Lambda handlers' control requests come from,
 * which can't be had here: the format of the dates in control responses.
 */
public interface ControlRequestConstants {

    /**
     * ISO 8601 dates in UTC, with milliseconds.
     */
    DateFormat DATE_FORMAT = utcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static DateFormat utcDateFormat(String pattern) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
