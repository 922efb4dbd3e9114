/*
 * Holds a repeat rule parsed from JSON and checks it during parsing. RuleParser reads the
 * interval, expiry, exception dates and frequency, then reads only the integer lists that belong
 * to that frequency and checks each value against a fixed range. One RangeValidator subclass
 * covers each list, and they share validateBetweenAndThrow for the bounds test and message. Every
 * failure inside parse, including JSON type errors, comes out as InvalidRuleException.
 * CalendarEventIntent.Creator later turns the result into an RFC 5545 rule string.
 */
package com.braneria.sdk.core.mraid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCalendarRepeatRule {
    
    /**
     * Null when the JSON has no frequency key; in that case all day, week and month lists also
     * stay null.
     */
    private Frequency frequency;
    /**
     * The interval between repeats. It's
     * assumed that the value is an integer number and not a string-human
     * readable value. Care must be taken for the webview to translate
     * a rule: for example to transform "every 3 days" into an interval of 3.
     */
    private int interval;
    /**
     * The date at which the repeating series
     * is no longer valid.
     */
    private String expires;
    /**
     * A list of absolute dates in string which should be excluded in the repeating series
     */
    private String[] exceptionDates;
    /**
     * A list of days in week that this calendar event may recur.
     * It is not related to weekInMonth nor any Nth rule.
     */
    private int[] daysInWeek;
    /**
     * A list of days in month that this calendar event may recur.
     * If this field is used in monthly frequency, then daysInYear
     * field is ignored.
     */
    private int[] daysInMonth;
    /**
     * A list of days in year that this calendar event may recur.
     * If this field is used in yearly frequency, then daysInMonth
     * field is ignored.
     */
    private int[] daysInYear;
    /**
     * A list of weeks in month that this calendar event may recur. 
     */
    private int[] weeksInMonth;
    /**
     * A list of months in year that this calendar event may recur. 
     */
    private int[] monthsInYear;
    
    public enum Frequency { 
        DAILY("daily"), 
        WEEKLY("weekly"), 
        MONTHLY("monthly"), 
        YEARLY("yearly");
        
        final String freq;
        
        Frequency(String freq) {
            this.freq = freq;
        }
        
        public String toString() {
            return this.freq;
        }
        
        public static Frequency toEnum(String name) {
            if (name.toLowerCase().equals(DAILY.toString())) {
                return DAILY;
            }
            else if (name.toLowerCase().equals(WEEKLY.toString())) {
                return WEEKLY;
            }
            else if (name.toLowerCase().equals(MONTHLY.toString())) {
                return MONTHLY;
            }
            else if (name.toLowerCase().equals(YEARLY.toString())) {
                return YEARLY;
            }
            return Frequency.valueOf(name);
        }
    }

    public Frequency getFrequency() {
        return this.frequency;
    }

    public int getInterval() {
        return this.interval;
    }

    public String getExpires() {
        return this.expires;
    }
    
    public String[] getExceptionDates() {
        return this.exceptionDates;
    }

    public int[] getDaysInWeek() {
        return this.daysInWeek;
    }

    public int[] getDaysInMonth() {
        return this.daysInMonth;
    }

    public int[] getDaysInYear() {
        return this.daysInYear;
    }

    public int[] getWeeksInMonth() {
        return this.weeksInMonth;
    }

    public int[] getMonthsInYear() {
        return this.monthsInYear;
    }
    
    private JsCalendarRepeatRule() {} 
    
    public static class RuleParser implements JsonParser<JsCalendarRepeatRule> {
        
        public JsCalendarRepeatRule parse(JSONObject json) throws Exception {
            final JsCalendarRepeatRule rule = new JsCalendarRepeatRule();
            try {
                // The interval defaults to 1 when the key is absent; a present value of 0 or below
                // is rejected.
                rule.interval = 1;
                if (json.has(RepeatRuleColumn.INTERVAL)) {
                    rule.interval = json.getInt(RepeatRuleColumn.INTERVAL);
                    if (rule.interval < 1) {
                        // This is caught below and wrapped again, so the final message carries the
                        // "Calendar Recurrence Rule is invalid because" prefix twice.
                        throw new InvalidRuleException("Calendar recurrence rule interval must be a position integer (>= 1)");
                    }
                }
                if (json.has(RepeatRuleColumn.EXPIRES)) {
                    rule.expires = json.getString(RepeatRuleColumn.EXPIRES);
                }
                if (json.has(RepeatRuleColumn.EXCEPTION_DATES)) {
                    // Kept as raw strings; each one is parsed only when the intent is built, and
                    // one bad date fails that whole intent.
                    rule.exceptionDates = 
                            JsCalendarRepeatRule.fromJsonToStringArray(json, RepeatRuleColumn.EXCEPTION_DATES);
                }
                if (json.has(RepeatRuleColumn.FREQUENCY)) {
                    // An unrecognised frequency string throws from Frequency.toEnum and fails the
                    // whole rule.
                    rule.frequency = Frequency.toEnum(json.getString(RepeatRuleColumn.FREQUENCY));
                    
                    // Lists that belong to other frequencies are not read even when present;
                    // daysInWeek on a monthly rule, for example, is ignored.
                    if (rule.frequency == Frequency.WEEKLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_WEEK)) {
                            rule.daysInWeek = 
                                    JsCalendarRepeatRule.fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_WEEK);
                            JsCalendarRepeatRule.validateRange(rule.daysInWeek, new DayInWeekValidator());
                        }
                    }
                    else if (rule.frequency == Frequency.MONTHLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_MONTH)) {
                            rule.daysInMonth = 
                                    JsCalendarRepeatRule.fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_MONTH);
                            JsCalendarRepeatRule.validateRange(rule.daysInMonth, new DayInMonthValidator());
                        }
                        // A monthly rule reads both lists. weeksInMonth is range-checked here, but
                        // it is only logged as unsupported when the intent is built.
                        if (json.has(RepeatRuleColumn.WEEKS_IN_MONTH)) {
                            rule.weeksInMonth = 
                                    JsCalendarRepeatRule.fromJsonToIntArray(json, RepeatRuleColumn.WEEKS_IN_MONTH);
                            JsCalendarRepeatRule.validateRange(rule.weeksInMonth, new WeekInMonthValidator());
                        }
                    }
                    else if (rule.frequency == Frequency.YEARLY) {
                        if (json.has(RepeatRuleColumn.DAYS_IN_YEAR)) {
                            rule.daysInYear =  
                                    JsCalendarRepeatRule.fromJsonToIntArray(json, RepeatRuleColumn.DAYS_IN_YEAR);
                            JsCalendarRepeatRule.validateRange(rule.daysInYear, new DayInYearValidator());
                        }
                        if (json.has(RepeatRuleColumn.MONTHS_IN_YEAR)) {
                            rule.monthsInYear =  
                                    JsCalendarRepeatRule.fromJsonToIntArray(json, RepeatRuleColumn.MONTHS_IN_YEAR);
                            JsCalendarRepeatRule.validateRange(rule.monthsInYear, new MonthInYearValidator());
                        } 
                    }
                }
            }
            catch(Exception e) {
                // Only the message survives the wrapping. A JSONException from a wrong type, such
                // as a string where an array is expected, ends up here too.
                throw new InvalidRuleException(e.getMessage());
            }
            return rule;
        }
    }
    
    private static String[] fromJsonToStringArray(JSONObject json, String key) 
            throws JSONException {
        // getJSONArray throws JSONException when the key does not hold an array. The loop runs
        // backwards but writes each index in place, so the element order matches the JSON.
        JSONArray arr = json.getJSONArray(key);
        String[] results = new String[arr.length()];
        for (int i = results.length -1; i >= 0; i--) {
            results[i] = arr.getString(i);
        }
        return results;
    }
    
    private static int[] fromJsonToIntArray(JSONObject json, String key) 
            throws JSONException {
        JSONArray arr = json.getJSONArray(key);
        int[] results = new int[arr.length()];
        for (int i = results.length - 1; i >= 0; i--) {
            // An element that cannot be read as a number makes getInt throw JSONException, which
            // fails the rule.
            results[i] = arr.getInt(i);
        }
        return results;
    }
    
    private static void validateRange(int[] values, RangeValidator validator) 
            throws InvalidRuleException {
            // The loop walks from the end, so the value reported is the last out-of-range one.
            // With [0, 9, 7] and the 0..6 day-in-week range, the message names 7.
            for (int i = values.length - 1; i >= 0; i--) {
                validator.validate(values[i]);
            }
    }
    
    /**
     * These are inclusive bounds, one pair per list. The negative minimums pair with the
     * Transformer shift in CalendarEventIntent, so a day in month of -30 is written as -31 and a
     * day in year of -364 as -365.
     */
    static abstract class RangeValidator {
        static final int MIN_WEEK_IN_MONTH = -3;
        static final int MAX_WEEK_IN_MONTH = 4;
        static final int MIN_DAY_IN_MONTH = -30;
        static final int MAX_DAY_IN_MONTH = 31;
        static final int MIN_DAY_IN_YEAR = -364;
        static final int MAX_DAY_IN_YEAR = 365;
        static final int MIN_MONTH_IN_YEAR = 1;
        static final int MAX_MONTH_IN_YEAR = 12;
        static final int MIN_DAY_IN_WEEK = 0;
        static final int MAX_DAY_IN_WEEK = 6;
        
        abstract public void validate(int value) throws InvalidRuleException;
        
        public void validateBetweenAndThrow(int value, 
                String columnKey, int min, int max) 
                throws InvalidRuleException {
            // Every caller passes constant bounds with min below max, so this assert holds for all
            // shown uses.
            assert(min <= max);
            
            // For 9 checked against daysInWeek, the message reads "9 is invalid. daysInWeek must
            // be between [0,6]".
            if (value < min || value > max) {
                StringBuilder builder = new StringBuilder();               
                builder.append(value).append(" is invalid. ").append(columnKey);
                builder.append(" must be between ").append("[").append(min);
                builder.append(",").append(max).append("]");
                throw new InvalidRuleException(builder.toString());
            }
        }
    }
    
    /**
     * Accepts -3 through 4 inclusive, so 0 passes.
     */
    public static class WeekInMonthValidator extends RangeValidator {
        @Override
        public void validate(int value) throws InvalidRuleException {
            validateBetweenAndThrow(value, RepeatRuleColumn.WEEKS_IN_MONTH, 
                    MIN_WEEK_IN_MONTH, MAX_WEEK_IN_MONTH);
        }
    }
    
    public static class DayInMonthValidator extends RangeValidator {
        @Override
        public void validate(int value) throws InvalidRuleException {
            validateBetweenAndThrow(value, RepeatRuleColumn.DAYS_IN_MONTH, 
                    MIN_DAY_IN_MONTH, MAX_DAY_IN_MONTH);
        }
    }
    
    public static class DayInYearValidator extends RangeValidator {
        @Override
        public void validate(int value) throws InvalidRuleException {
            validateBetweenAndThrow(value, RepeatRuleColumn.DAYS_IN_YEAR, 
                    MIN_DAY_IN_YEAR, MAX_DAY_IN_YEAR);
        }
    }
    
    public static class MonthInYearValidator extends RangeValidator {
        @Override
        public void validate(int value) throws InvalidRuleException {
            validateBetweenAndThrow(value, RepeatRuleColumn.MONTHS_IN_YEAR, 
                    MIN_MONTH_IN_YEAR, MAX_MONTH_IN_YEAR);
        }
    }
    
    /**
     * The range 0..6 matches the indices of Transformer.WEEK_MAPPER, so any value that passes here
     * has a day code.
     */
    public static class DayInWeekValidator extends RangeValidator {
        @Override
        public void validate(int value) throws InvalidRuleException {
            validateBetweenAndThrow(value, RepeatRuleColumn.DAYS_IN_WEEK, 
                    MIN_DAY_IN_WEEK, MAX_DAY_IN_WEEK);
        }
    }
    
    /**
     * Messages always start with the fixed prefix, followed by the detail text.
     */
    public static class InvalidRuleException extends Exception {
        public InvalidRuleException(String paramPart) {
            super("Calendar Recurrence Rule is invalid because " + paramPart);
        }
    }
    
    /**
     * JSON key names read by RuleParser; the same names appear as the column in range error
     * messages.
     */
    interface RepeatRuleColumn {
        public static final String INTERVAL = "interval";
        public static final String EXPIRES = "expires";
        public static final String EXCEPTION_DATES = "exceptionDates";
        public static final String FREQUENCY = "frequency";
        public static final String DAYS_IN_WEEK = "daysInWeek";
        public static final String DAYS_IN_MONTH = "daysInMonth";
        public static final String DAYS_IN_YEAR = "daysInYear";
        public static final String WEEKS_IN_MONTH = "weeksInMonth";
        public static final String MONTHS_IN_YEAR = "monthsInYear";
    }
}
