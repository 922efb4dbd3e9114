/*
 * Holds one calendar event read from a JSON object. Date strings are kept unparsed, while status,
 * transparency and recurrence are turned into typed values. Only CalendarEventParser can fill an
 * instance, since the constructor is private and the fields have no setters.
 * CalendarEventIntent.Creator then reads the getters. A JSON key that is absent leaves its field
 * null.
 */
package com.braneria.sdk.core.mraid;

import org.json.JSONObject;

public class JsCalendarEvent {
    
    /**
     * Filled from the parse time in milliseconds rather than from JSON, so two events parsed in
     * the same millisecond get the same id.
     */
    private String id;
    private String description;
    private String location;
    /**
     * Kept as the raw JSON string; Creator parses it with DateTimeParser only when the intent is
     * built.
     */
    private String start;
    private String end;
    private Status status;
    private Transparency transparency;
    private JsCalendarRepeatRule recurrence;
    private String reminder;
    private String summary;
    
    /**
     * Representation of the status of a calendar event.
     */
    public enum Status { 
        PENDING("pending"), 
        TENTATIVE("tentative"), 
        CONFIRMED("confirmed"), 
        CANCELLED("cancelled");
        
        final String status;
        
        Status(String status) {
            this.status = status;
        }
        
        public String toString() {
            return this.status;
        }
        
        /**
         * Matching ignores case, so "Confirmed" gives CONFIRMED. Any text that matches no constant
         * falls through to valueOf, which throws IllegalArgumentException, and that exception
         * propagates out of parse.
         */
        public static Status toEnum(String status) {
            if (status.toLowerCase().equals(PENDING.toString())) {
                return PENDING;
            }
            else if (status.toLowerCase().equals(TENTATIVE.toString())) {
                return TENTATIVE;
            }
            else if (status.toLowerCase().equals(CONFIRMED.toString())) {
                return CONFIRMED;
            }
            else if (status.toLowerCase().equals(CANCELLED.toString())) {
                return CANCELLED;
            }
            return Status.valueOf(status);
        }
    }
    
    /**
     * A calendar event may specify whether or not it 
     * blocks off time on a schedule.
     */
    public enum Transparency {
        TRANSPARENT("transparent"), OPAQUE("opaque");
        
        final String prop;
        
        Transparency(String prop) {
            this.prop = prop;
        }
        
        public String toString() {
            return this.prop;
        }
        
        /**
         * Same lookup as Status.toEnum: case-insensitive match first, and any other text makes
         * valueOf throw IllegalArgumentException.
         */
        public static Transparency toEnum(String prop) {
            if (prop.toLowerCase().equals(TRANSPARENT.toString())) {
                return TRANSPARENT;
            }
            else if (prop.toLowerCase().equals(OPAQUE.toString())) {
                return OPAQUE;
            }
            return Transparency.valueOf(prop);
        }
    }

    public JsCalendarRepeatRule getRecurrence() {
        return this.recurrence;
    }
    
    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public String getLocation() {
        return this.location;
    }

    public String getStart() {
        return this.start;
    }

    public String getEnd() {
        return this.end;
    }

    public Status getStatus() {
        return this.status;
    }

    public Transparency getTransparency() {
        return this.transparency;
    }

    public String getReminder() {
        return this.reminder;
    }

    public String getSummary() {
        return this.summary;
    }

    private JsCalendarEvent() {}
    
    public static class CalendarEventParser implements JsonParser<JsCalendarEvent> {

        @Override
        public JsCalendarEvent parse(JSONObject json) throws Exception {
            final JsCalendarEvent ce = new JsCalendarEvent();
            // Set before any key is read, so every parsed event has an id even if the JSON is
            // empty.
            ce.id = Long.toString(System.currentTimeMillis());
            if (json.has("description")) {
                ce.description = json.getString("description");
            }
            if (json.has("location")) {
                ce.location = json.getString("location");
            }
            if (json.has("start")) {
                ce.start = json.getString("start");
            }
            if (json.has("end")) {
                ce.end = json.getString("end");
            }
            // A status or transparency string that matches no constant makes parse throw instead
            // of skipping the field.
            if (json.has("status")) {
                ce.status = Status.toEnum(json.getString("status"));
            }
            if (json.has("transparency")) {
                ce.transparency = Transparency.toEnum(json.getString("transparency"));
            }
            if (json.has("recurrence")) {
                // The nested object goes through RuleParser, so any failure in it arrives here as
                // InvalidRuleException.
                ce.recurrence = (new JsCalendarRepeatRule.RuleParser()).parse(json.getJSONObject("recurrence"));
            }
            if(json.has("reminder")) {
                ce.reminder = json.getString("reminder");
            }
            if(json.has("summary")) {
                ce.summary = json.getString("summary");
            }
            return ce;
        }   
    }
}
