package com.braneria.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses ISO 8601 date and time strings into {@link Date} values (UTC).
 */
public class DateTimeParser {

    /**
     * Two-digit hour 00-23 and minute 00-59. Inputs like "24:00" or "5:30" are rejected.
     */
    private static final String HH_MM_MATCHER = "^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";
    /**
     * In seconds. parseHourMinute converts to milliseconds at the end.
     */
    private static final long ONE_HOUR = 3600;
    private static final long ONE_MINUTE = 60;

    /**
     * Supported ISO 8601 layouts, identified by their string length.
     */
    enum Iso8601DateTimeType {
        /**
         * Lengths count characters. "2012-05-01T10:30:00+02:00" is 25 and "2012-05-01T10:30+02:00"
         * is 22. ZONE is the "+hh:mm" suffix on its own, not a full layout.
         */
        YYYY(4), YYYY_MM(7), YYYY_MM_DD(10), YYYY_MM_DD_T_HH_MM_Z(17), YYYY_MM_DD_T_HH_MM_SS_Z(20), YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS(
            22), YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS(25), ZONE(5);

        public final int length;

        Iso8601DateTimeType(int length) {
            this.length = length;
        }
    }

    interface FormatString {
        String YYYY = "yyyy";
        String YYYY_MM = "yyyy-MM";
        String YYYY_MM_DD = "yyyy-MM-dd";
        String YYYY_MM_DD_T_HH_MM_Z = "yyyy-MM-dd'T'HH:mm'Z'";
        String YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    }

    /**
     * Looks only at the length and the last character. Bad content fails later in
     * SimpleDateFormat. Any other length ending in 'Z' becomes HH_MM_Z, and any other length
     * without it becomes HH_MM_PLUS_OR_MINUS. An empty string throws from charAt(-1).
     */
    private Iso8601DateTimeType determineFormatType(String dt) {
        int length = dt.length();
        if (length == Iso8601DateTimeType.YYYY.length) {
            return Iso8601DateTimeType.YYYY;
        }
        if (length == Iso8601DateTimeType.YYYY_MM.length) {
            return Iso8601DateTimeType.YYYY_MM;
        }
        if (length == Iso8601DateTimeType.YYYY_MM_DD.length) {
            return Iso8601DateTimeType.YYYY_MM_DD;
        }
        // a trailing 'Z' marks a UTC time without offset
        if (dt.charAt(length - 1) == 'Z') {
            if (length == Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_Z.length) {
                return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_Z;
            }
            return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_Z;
        }
        if (length == Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS.length) {
            return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS;
        }
        return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS;
    }

    // parses the given date or time string
    public Date parse(String dt) throws Exception {
        try {
            Date date;
            Iso8601DateTimeType type = determineFormatType(dt);
            switch (type) {
                case YYYY:
                    date = parseSimpleDateTimeFormat(dt, FormatString.YYYY);
                    break;
                case YYYY_MM:
                    date = parseSimpleDateTimeFormat(dt, FormatString.YYYY_MM);
                    break;
                case YYYY_MM_DD:
                    date = parseSimpleDateTimeFormat(dt, FormatString.YYYY_MM_DD);
                    break;
                case YYYY_MM_DD_T_HH_MM_SS_Z:
                    date = parseSimpleDateTimeFormat(dt, FormatString.YYYY_MM_DD_T_HH_MM_SS_Z);
                    break;
                case YYYY_MM_DD_T_HH_MM_Z:
                    date = parseSimpleDateTimeFormat(dt, FormatString.YYYY_MM_DD_T_HH_MM_Z);
                    break;
                case YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS:
                case YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS:
                    date = parseDateTimeWithOffset(type, dt);
                    break;
                // determineFormatType never returns ZONE, so date is null only here.
                default:
                    date = null;
            }
            return date;
        } catch (Exception e) {
            throw new DateTimeParseException("Opps!!! " + e.getMessage());
        }
    }

    /**
     * Parses the text with the given format in UTC.
     * 
     * @param dt
     *            text to be parsed
     * @param format
     *            SimpleDateFormat pattern
     * @return the parsed date
     * @throws Exception
     *             error during parsing
     */
    private Date parseSimpleDateTimeFormat(String dt, String format) throws Exception {
        DateFormat df = new SimpleDateFormat(format);
        // Without UTC, the device's default time zone would shift the parsed instant.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.parse(dt);
    }

    /**
     * Parses a date and time followed by a '+hh:mm' or '-hh:mm' offset and converts it to UTC.
     * 
     * @param type
     *            layout of the text
     * @param dt
     *            text to be parsed
     * @return the parsed date
     * @throws Exception
     *             error during parsing
     */
    private Date parseDateTimeWithOffset(Iso8601DateTimeType type, String dt) throws Exception {
        DateFormat df;
        if (type == Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
        else {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }

        // now apply the offset to the Date
        int offset = type.length - Iso8601DateTimeType.ZONE.length - 1;
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = df.parse(dt.substring(0, offset));
        // sign of the offset
        char offsetSign = dt.charAt(offset);
        // Local time is ahead of UTC, so 10:30+02:00 is 08:30 UTC. Any character other than '+' is
        // treated as '-'.
        if (offsetSign == '+') {
            // '+' means we go back
            long totalTimeOffset = parseHourMinute(dt.substring(offset + 1));
            return new Date(d.getTime() - totalTimeOffset);
        }
        else {
            long totalTimeOffset = parseHourMinute(dt.substring(offset + 1));
            return new Date(d.getTime() + totalTimeOffset);
        }
    }

    /**
     * Parses hour and minutes, formatted as 'hh:mm' and returns the value in milliseconds.
     * 
     * @param s
     *            text to be parsed
     * @return the milliseconds of parsed hours and minutes
     * @throws DateTimeParseException
     *             error during parsing
     */
    private long parseHourMinute(String s) throws DateTimeParseException {
        if (s == null)
            throw new IllegalArgumentException("hh:mm is null bro");
        if (!s.matches(DateTimeParser.HH_MM_MATCHER))
            throw new DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = "
                + s);
        try {
            long result = 0;
            // Example: "05:30" gives 5*3600 + 30*60 = 19800 s, which is returned as 19800000 ms.
            result += (10 * toInt(s.charAt(0)) + toInt(s.charAt(1))) * ONE_HOUR;
            result += (10 * toInt(s.charAt(3)) + toInt(s.charAt(4))) * ONE_MINUTE;
            return result * 1000;
        } catch (Exception e) {
            throw new DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = "
                + s + ", exception: " + e.getMessage());
        }
    }

    /**
     * Converts an ASCII digit to its numeric value.
     * 
     * @param num
     *            digit to be converted
     * @return numeric value of provided digit
     */
    private static int toInt(char num) {
        // '7' maps to 7. The regex check above ensures only digits reach here.
        return num - '0';
    }

    public static class DateTimeParseException extends Exception {
        public DateTimeParseException(String msg) {
            super(msg);
        }
    }
}
