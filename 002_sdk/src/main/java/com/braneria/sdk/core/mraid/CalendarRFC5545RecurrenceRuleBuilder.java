/*
 * Supplies the RFC 5545 rule-part names as the only keys the base builder accepts. The base
 * constructor calls addAllKeys, and addRule then silently ignores any key outside this set.
 */
package com.braneria.sdk.core.mraid;

public class CalendarRFC5545RecurrenceRuleBuilder extends CalendarRecurrenceRuleBuilder
{
    public CalendarRFC5545RecurrenceRuleBuilder() {
        super("RFC 5545");
    }

    @Override
    protected void addAllKeys()
    {
        // This runs from the superclass constructor, before this class's constructor body. It may
        // only touch the inherited keys set, never fields declared here.
        keys.add(RuleColumns.FREQ);
        keys.add(RuleColumns.UNTIL);
        keys.add(RuleColumns.COUNT);
        keys.add(RuleColumns.INTERVAL);
        keys.add(RuleColumns.BYSECOND);
        keys.add(RuleColumns.BYMINUTE);
        keys.add(RuleColumns.BYHOUR);
        keys.add(RuleColumns.BYDAY);
        keys.add(RuleColumns.BYYEARDAY);
        keys.add(RuleColumns.BYMONTHDAY);
        keys.add(RuleColumns.BYWEEKNO);
        keys.add(RuleColumns.BYMONTH);
        keys.add(RuleColumns.BYSETPOS);    
        keys.add(RuleColumns.WKST);
    }
    
    /**
     * The column keys.
     */
    public static interface RuleColumns
    {
        /**
         * Each value is the literal part name written before '=' in the built rule, as in
         * FREQ=WEEKLY;INTERVAL=2.
         */
        public final static String FREQ = "FREQ";
        public final static String UNTIL = "UNTIL";
        public final static String COUNT = "COUNT";
        public final static String INTERVAL = "INTERVAL";
        public final static String BYSECOND = "BYSECOND";
        public final static String BYMINUTE = "BYMINUTE";
        public final static String BYHOUR = "BYHOUR";
        public final static String BYMONTHDAY = "BYMONTHDAY";
        public final static String BYYEARDAY = "BYYEARDAY";
        public final static String BYWEEKNO = "BYWEEKNO";
        public final static String BYMONTH = "BYMONTH";
        public final static String BYDAY = "BYDAY";
        public final static String BYSETPOS = "BYSETPOS";
        public final static String WKST = "WKST";
    }

}
