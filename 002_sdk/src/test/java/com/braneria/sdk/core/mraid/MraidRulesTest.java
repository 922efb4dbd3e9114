/*
 * Checks under Robolectric how MRAID repeat rules in JSON become RFC 5545 RRULE strings, which
 * rule and resize inputs are rejected and at which step, and what defaults resize properties get.
 * Rule strings are compared as sets of parts, so only the order of parts is free; the order inside
 * each comma list is still checked.
 */
package com.braneria.sdk.core.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braneria.sdk.core.mraid.CalendarEventIntent.InvalidCalendarParamsException;
import com.braneria.sdk.core.mraid.JsCalendarRepeatRule.InvalidRuleException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules MRAID's createCalendarEvent and resize rest on. */
@RunWith(RobolectricTestRunner.class)
public class MraidRulesTest {

    /**
     * Android's org.json accepts unquoted keys and single-quoted strings, which the JSON literals
     * here rely on.
     */
    private static JsCalendarRepeatRule parse(String json) throws Exception {
        return new JsCalendarRepeatRule.RuleParser().parse(new JSONObject(json));
    }

    /** The parts of the RFC 5545 rule built from the JSON; their order is free. */
    private static Set<String> rule(String json) throws Exception {
        // A part repeated in the built string would merge in the set, so these checks cannot see
        // duplicates.
        return new HashSet<>(Arrays.asList(new CalendarEventIntent.Creator().buildRecurrenceRuleString(parse(json)).split(";")));
    }

    private static Set<String> parts(String... parts) {
        return new HashSet<>(Arrays.asList(parts));
    }

    @Test
    public void recurrenceRulesFollowRfc5545() throws Exception {
        // Sunday is 0 and Saturday 6, INTERVAL defaults to 1, and 14:00 at +02:00 becomes UNTIL
        // 12:00 in UTC.
        assertEquals(parts("FREQ=WEEKLY", "INTERVAL=1", "BYDAY=SA,SU", "UNTIL=20120601T120000Z"),
                rule("{frequency: 'weekly', daysInWeek: [0, 6], expires: '2012-06-01T14:00:00+02:00'}"));
        // Days counted from the end of the month move down by one; weeksInMonth is not supported.
        assertEquals(parts("FREQ=MONTHLY", "INTERVAL=3", "BYMONTHDAY=15,-1"),
                rule("{frequency: 'monthly', interval: 3, daysInMonth: [0, 15], weeksInMonth: [2]}"));
        // Frequency case is ignored, and daysInYear -364 becomes -365, the same shift down by one
        // as daysInMonth 0 to -1; each list here comes out in reverse of its JSON order.
        assertEquals(parts("FREQ=YEARLY", "INTERVAL=1", "BYMONTH=12,1", "BYYEARDAY=-365"),
                rule("{frequency: 'YEARLY', monthsInYear: [1, 12], daysInYear: [-364]}"));
        // Lists that do not fit the frequency are not read.
        assertEquals(parts("FREQ=DAILY", "INTERVAL=1"), rule("{frequency: 'daily', daysInWeek: [9]}"));

        // Adding FREQ again replaces its first value, and RSCALE, though added, is left out of the
        // built rule.
        CalendarRecurrenceRuleBuilder builder = new CalendarRFC5545RecurrenceRuleBuilder();
        builder.addRule("FREQ", "DAILY");
        builder.addRule("RSCALE", "GREGORIAN");
        builder.addRule("FREQ", "WEEKLY");
        assertEquals("FREQ=WEEKLY", builder.buildRule());
    }

    @Test
    public void invalidRecurrenceRulesAreRejected() throws Exception {
        // Weekdays run 0 to 6, so 7 fails here while 9 passed under 'daily', where daysInWeek is
        // not read; weeksInMonth is range-checked even though the rule drops it.
        String[] invalid = { "{frequency: 'weekly', daysInWeek: [7]}", "{frequency: 'monthly', daysInMonth: [-31]}",
                "{frequency: 'monthly', weeksInMonth: [5]}", "{frequency: 'yearly', monthsInYear: [13]}",
                "{frequency: 'yearly', daysInYear: [366]}", "{frequency: 'hourly'}", "{interval: 0}" };
        // Only InvalidRuleException is caught, so any other exception fails the case, and a parse
        // that returns reaches fail with the JSON as its message.
        for (String json : invalid) {
            try {
                parse(json);
                fail(json);
            } catch (InvalidRuleException expected) {
            }
        }
        // A rule without a frequency parses, but no rule can be built from it.
        try {
            // Interval 2 passes the parser, unlike 0, so the missing frequency is caught only when
            // the rule string is built.
            new CalendarEventIntent.Creator().buildRecurrenceRuleString(parse("{interval: 2}"));
            fail();
        } catch (InvalidCalendarParamsException expected) {
        }
    }

    @Test
    public void resizePropertiesNeedEverySizeAndAKnownClosePosition() throws Exception {
        JsResizeProperty.Parser parser = new JsResizeProperty.Parser();
        // Width 0 is accepted, allowOffScreen defaults to true, the close position to TOP_RIGHT,
        // and a negative offset is kept.
        JsResizeProperty property = parser.parse(new JSONObject("{width: 0, height: 50, offsetX: -10, offsetY: 5}"));
        assertTrue(property.isAllowOffScreen());
        assertEquals(JsResizeProperty.Position.TOP_RIGHT, property.getCustomClosePosition());
        assertEquals(-10, property.getOffsetX());
        property = parser.parse(new JSONObject(
                "{width: 1, height: 1, offsetX: 0, offsetY: 0, allowOffScreen: false, customClosePosition: 'Bottom-Center'}"));
        assertFalse(property.isAllowOffScreen());
        // Mixed case and a hyphen in the JSON still map to BOTTOM_CENTER.
        assertEquals(JsResizeProperty.Position.BOTTOM_CENTER, property.getCustomClosePosition());

        String[] invalid = { "{width: 1, height: 1, offsetX: 0}", "{width: -1, height: 1, offsetX: 0, offsetY: 0}",
                "{width: 'wide', height: 1, offsetX: 0, offsetY: 0}",
                "{width: 1, height: 1, offsetX: 0, offsetY: 0, customClosePosition: 'middle'}" };
        // Any Exception counts, so the exception type is not pinned; the AssertionError from fail
        // is an Error and is not swallowed here.
        for (String json : invalid) {
            try {
                parser.parse(new JSONObject(json));
                fail(json);
            } catch (Exception expected) {
            }
        }
    }
}
