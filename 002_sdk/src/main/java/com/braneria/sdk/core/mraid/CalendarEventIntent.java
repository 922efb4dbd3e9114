/*
 * Turns a parsed JsCalendarEvent into an ACTION_EDIT intent of the event item MIME type, mapping
 * each present field to an extra keyed by AndroidCalendarEventColumn. A recurrence becomes an RFC
 * 5545 rule string through CalendarRFC5545RecurrenceRuleBuilder. The Transformer classes turn
 * integer lists into rule tokens, and buildCommaList joins them. Begin and end dates go out as
 * epoch milliseconds, while UNTIL and exception dates go out as UTC RFC 5545 timestamps. Any
 * failure while mapping is rethrown as InvalidCalendarParamsException, so callers handle one
 * checked type.
 */
package com.braneria.sdk.core.mraid;

import android.content.Intent;
import android.provider.CalendarContract.Events;

import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.mraid.CalendarRFC5545RecurrenceRuleBuilder.RuleColumns;
import com.braneria.sdk.utils.DateTimeParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalendarEventIntent extends Intent {
    
    /**
     * Never instantiated; the class only groups the Creator, the transformers, the column names
     * and the exception.
     */
    private CalendarEventIntent() {}
    
    public static class Creator {
        
        /**
         * One parser per Creator, used for start, end, expiry and every exception date.
         */
        private DateTimeParser dateParser = new DateTimeParser();
        
        /**
         * Only logs; the column is left out of the intent and the event is not rejected.
         */
        private void logUnsupportColumn(String name) {
            StringBuilder message = new StringBuilder();
            message.append("Column'").append(name).append("' is currently unsupported in Android Calendar event.");
            message.append("For more detail, see http://developer.android.com/reference/android/provider/CalendarContract.EventsColumns.html");
            Log.e(message.toString());
        }

        
        /**
         * Creates an android intent based on {@link android.provider.CalendarContract.EventsColumns}
         * <p>
         * Reminders are not supported by this Intent; they are only logged as unsupported.
         * </p>
         * 
         * @param event an event object
         * @return an android calendar intent
         */
        @SuppressWarnings("deprecation")
        public Intent create(JsCalendarEvent event) throws Exception {
            final Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The event's description becomes the calendar TITLE, and further down its summary
                // becomes DESCRIPTION, so the two names are crossed over.
                if (event.getDescription() != null) {
                    intent.putExtra(AndroidCalendarEventColumn.TITLE, 
                            event.getDescription());
                }
                
                if (event.getStart() != null) {
                    // A date string that fails to parse throws here and lands in the catch below,
                    // so no partial intent is returned.
                    intent.putExtra(AndroidCalendarEventColumn.BEGIN_TIME, 
                            this.dateParser.parse(event.getStart()).getTime());
                }
                
                if (event.getEnd() != null) {
                    intent.putExtra(AndroidCalendarEventColumn.END_TIME, 
                            this.dateParser.parse(event.getEnd()).getTime());
                }
                else {
                    // With no end, the event is flagged all-day instead of getting an END_TIME.
                    intent.putExtra(AndroidCalendarEventColumn.ALL_DAY, true);
                }
                
                if (event.getLocation() != null) {
                    intent.putExtra(AndroidCalendarEventColumn.LOCATION, 
                            event.getLocation());
                }
                
                if (event.getStatus() != null) {
                    intent.putExtra(AndroidCalendarEventColumn.STATUS, getAndroidCalendarStatusCode(event.getStatus()));
                }
                
                if (event.getTransparency() != null) {
                    // TRANSPARENT is written as 1 and OPAQUE as 0.
                    if (event.getTransparency() == JsCalendarEvent.Transparency.TRANSPARENT) {
                        intent.putExtra(AndroidCalendarEventColumn.TRANSPARENCY, 1);
                    }
                    else {
                        intent.putExtra(AndroidCalendarEventColumn.TRANSPARENCY, 0);
                    }
                }
                
                if (event.getSummary() != null) {
                    intent.putExtra(AndroidCalendarEventColumn.DESCRIPTION, 
                            event.getSummary());
                }
                
                if (event.getReminder() != null) { // an arbitrary reminder
                    logUnsupportColumn("reminder");
                }
                
                if (event.getRecurrence() != null) {
                    
                    final JsCalendarRepeatRule recurrence = event.getRecurrence();
                    final String rule = buildRecurrenceRuleString(recurrence);
                    
                    // The rule is logged at error level before the emptiness check, so an empty
                    // rule is logged too.
                    Log.e("MRAID-2.0: rrule: " + rule);
                    
                    // buildRule returns "" when no part was added; that case sets no RRULE extra
                    // rather than an empty one.
                    if (rule != null && !rule.isEmpty()) {
                        intent.putExtra(AndroidCalendarEventColumn.RECURRENCE_RULE, rule);
                    }
                    
                    // The dates go out as one comma separated list; any date that fails to parse
                    // still fails the whole intent.
                    if (recurrence.getExceptionDates() != null) {
                        final String[] exdates = recurrence.getExceptionDates();
                        
                        final StringBuilder list = new StringBuilder();
                        for (String date : exdates) {
                            final Date d = this.dateParser.parse(date);
                            // The first date gets no separator, so two dates give
                            // "20120501T083000Z,20120508T083000Z".
                            list.append(list.length() > 0 ? "," : "").append(toRfc5545(d));
                        }
                        intent.putExtra(AndroidCalendarEventColumn.EXCEPTION_DATES, list.toString());
                    }
                }
            } catch (Exception e) {
                // Only the message is kept, not the cause. An InvalidCalendarParamsException
                // already thrown by buildRecurrenceRuleString is wrapped again, so its "Calendar
                // params is invalid because" prefix appears twice.
                throw new InvalidCalendarParamsException(e.getMessage());
            }
            
            return intent;
        }
          
        /**
         * a simple helper builds a comma separated list of values 
         */
        public static String buildCommaList(int[] values, Transformer trans) {
            assert(trans != null);
            assert(values.length > 0);
            
            final StringBuilder builder = new StringBuilder();
            // The loop runs from the last element to the first, which reverses the input: [1, 3]
            // with DaysInWeekTransformer gives "WE,MO".
            for (int i = values.length - 1; i >= 0; i--) {
                builder.append(",");
                builder.append(trans.transform(values[i]));
            }
            // This strips the leading comma. An empty array leaves nothing to delete, so
            // deleteCharAt(0) throws StringIndexOutOfBoundsException when assertions are off.
            builder.deleteCharAt(0);
            return builder.toString();
        }
        
        public String buildRecurrenceRuleString(JsCalendarRepeatRule recurrence) throws Exception {
            // Parts are kept in a Hashtable, so their order in the returned string follows its
            // enumeration, not the order of addRule calls. Keys outside the builder's key set are
            // dropped silently.
            final CalendarRecurrenceRuleBuilder builder = new CalendarRFC5545RecurrenceRuleBuilder();

            try {             
                // A rule parsed without a frequency leaves freq null. The next line then throws,
                // and the failure surfaces as InvalidCalendarParamsException.
                final JsCalendarRepeatRule.Frequency freq = recurrence.getFrequency();
                // Frequency.toString gives the lowercase JSON name, so WEEKLY yields FREQ=WEEKLY
                // after upper-casing. A rule with no interval key gives INTERVAL=1 from the parser
                // default.
                builder.addRule(RuleColumns.FREQ, freq.toString().toUpperCase());
                builder.addRule(RuleColumns.INTERVAL, String.valueOf(recurrence.getInterval()));
                
                if (recurrence.getExpires() != null) {
                    final Date expire = this.dateParser.parse(recurrence.getExpires());
                    builder.addRule(RuleColumns.UNTIL, toRfc5545(expire));
                }
                
                // handle special rules related to weekly, monthly and yearly frequency
                switch (freq) {
                // Only the lists belonging to this frequency are read; RuleParser fills only those
                // lists for the same frequency.
                case DAILY:
                    break;
                case WEEKLY:
                    if (recurrence.getDaysInWeek() != null) {
                        builder.addRule(RuleColumns.BYDAY, 
                                CalendarEventIntent.Creator.buildCommaList(recurrence.getDaysInWeek(), 
                                        new CalendarEventIntent.DaysInWeekTransformer()));
                    }
                    break;
                case MONTHLY:
                    if (recurrence.getDaysInMonth() != null) {
                        builder.addRule(RuleColumns.BYMONTHDAY, 
                                CalendarEventIntent.Creator.buildCommaList(recurrence.getDaysInMonth(), 
                                        new CalendarEventIntent.DaysInMonthTransformer()));
                    }
                    if (recurrence.getWeeksInMonth() != null) {
                        // weeksInMonth is parsed and validated upstream, but it is only logged
                        // here and adds no rule part.
                        logUnsupportColumn("weeksInMonth");
                    }
                    break;
                case YEARLY:
                    if (recurrence.getMonthsInYear() != null) {
                        builder.addRule(RuleColumns.BYMONTH, 
                                CalendarEventIntent.Creator.buildCommaList(recurrence.getMonthsInYear(), 
                                        new CalendarEventIntent.MonthsInYearTransformer()));
                    }
                    // A yearly rule can carry both BYMONTH and BYYEARDAY at once.
                    if (recurrence.getDaysInYear() != null) {
                        builder.addRule(RuleColumns.BYYEARDAY, 
                                CalendarEventIntent.Creator.buildCommaList(recurrence.getDaysInYear(), 
                                        new CalendarEventIntent.DaysInYearTransformer()));
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                throw new InvalidCalendarParamsException(e.getMessage());
            }
            
            return builder.buildRule();
        }
        
        /**
         * RFC 5545 writes a UTC date-time as e.g. "20120501T083000Z", as UNTIL and exdate need.
         */
        private static String toRfc5545(Date date) {
            // A new formatter is made per call, and the zone is forced to UTC so the literal Z
            // suffix matches the written time whatever the device zone is.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }

        private int getAndroidCalendarStatusCode(JsCalendarEvent.Status status) {
            // PENDING has no code of its own and maps to STATUS_CONFIRMED, the same as CONFIRMED
            // and the default branch.
            switch (status) {
            case CANCELLED:
                return Events.STATUS_CANCELED;
            case PENDING:
                return Events.STATUS_CONFIRMED;
            case TENTATIVE:
                return Events.STATUS_TENTATIVE;
            case CONFIRMED:
                return Events.STATUS_CONFIRMED;
            default:
                return Events.STATUS_CONFIRMED;
            }          
        }
    }
    
    /**
     * Turns one validated integer from a repeat rule into its RFC 5545 token; buildCommaList
     * applies it to every element of a list.
     */
    public static interface Transformer {
        /**
         * <p> 
         * This array is used to map day in week to corresponding string in rfc5545
         * currently, it only supports data between 0-6
         * </p>
         * <p>
         * Here we assume that first day of week is sunday. 
         * </p>
         */
        public final static String[] WEEK_MAPPER = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        
        public String transform(int day);   
    }
    
    public static class DaysInWeekTransformer implements Transformer {
        @Override
        public String transform(int day) {
            // 0 maps to "SU", 1 to "MO" and 6 to "SA". Any value outside 0..6 throws
            // ArrayIndexOutOfBoundsException, and the parser's DayInWeekValidator keeps such
            // values out.
            return WEEK_MAPPER[day];
        }
    }
    
    public static class DaysInMonthTransformer implements Transformer {
        @Override
        public String transform(int day) {
            // Positive days pass through, while zero and negatives shift down by one. So 15 stays
            // "15", 0 becomes "-1", and -30, the parser's minimum, becomes "-31".
            return (day <= 0 ? Integer.toString(day - 1) : Integer.toString(day));
        }
    }
    
    public static class MonthsInYearTransformer implements Transformer {
        @Override
        public String transform(int month) {
            // Months pass through unchanged; the parser limits them to 1..12.
            return Integer.toString(month);
        }
    }
    
    public static class DaysInYearTransformer implements Transformer {
        @Override
        public String transform(int day) {
            // Same shift as for days in month: 200 stays "200", 0 becomes "-1", and -364, the
            // parser's minimum, becomes "-365".
            return (day <= 0 ? Integer.toString(day - 1) : Integer.toString(day));
        }
    }
    
    /**
     * mapping from mraid-core to the infrastructures of Android Calendar Provider 
     */
    interface AndroidCalendarEventColumn {
        /**
         * Extra names put on the intent; BEGIN_TIME and END_TIME carry epoch milliseconds, ALL_DAY
         * a boolean, STATUS and TRANSPARENCY ints, and the rest strings, as create puts them.
         */
        public static final String CALENDAR_ID = "calendar_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String LOCATION = "eventLocation";
        public static final String ALL_DAY = "allDay";
        public static final String BEGIN_TIME = "beginTime";
        public static final String END_TIME = "endTime";
        public static final String ALLOWED_REMINDERS = "allowedReminders";
        public static final String RECURRENCE_RULE = "rrule";
        public static final String RECURRENCE_DATE = "rdate";
        public static final String STATUS = "eventStatus";
        public static final String TRANSPARENCY = "transparency";
        public static final String EXCEPTION_DATES = "exdate";
    }
    
    public static class InvalidCalendarParamsException extends Exception {
        
        public InvalidCalendarParamsException(String paramPart) {
            // The cause text follows the fixed prefix; a cause with a null message yields the text
            // "null".
            super("Calendar params is invalid because " + paramPart);
        }
    }
}
