/*
 * Turns a calendar action URL into an event-editing Intent: the constructor reads the properties,
 * resolves the time zone, and parses start and end into epoch milliseconds, which perform then
 * places, with title, location and notes, into the calendar app's edit screen.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.provider.CalendarContract.Events;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ClickToCalendar extends AbstractClickToAction {

    /**
     * Dates are expected as month/day/year with a 24-hour time; since the time part holds a colon,
     * the colon rejoining in parseProperties keeps the value whole.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    private final PropertiesMap properties;
    private final boolean allDayEvent;
    private final String startDate;
    private String endDate;
    private long beginTime;
    /**
     * Stays 0 when the event is all-day or the end date fails to parse; perform then leaves the
     * end time out of the Intent.
     */
    private long endTime;
    private final TimeZone timeZone;

    public ClickToCalendar(String url) throws ParseActionException {
        super(url);
        properties = parseProperties(url);
        if (!properties.get("timeZone").isEmpty()){
            timeZone = TimeZone.getTimeZone(properties.get("timeZone"));
        } else {
            timeZone = TimeZone.getDefault();
        }
        // The shared formatter takes the event's zone before any parsing, so start and end are
        // read as times in that zone, or in the device default zone when no zone is given.
        DATE_FORMATTER.setTimeZone(timeZone);

        if (properties.containsKey("allDay")) {
            allDayEvent = properties.get("allDay").equals("true");
        } else {
            allDayEvent = false;
        }

        startDate = properties.get("startDate");
        Calendar calendar = Calendar.getInstance();
        // Preset to now, so a start date that fails to parse still leaves a usable begin time.
        beginTime = calendar.getTimeInMillis();

        try {
            calendar.setTime(DATE_FORMATTER.parse(startDate));
            beginTime = calendar.getTimeInMillis();
        } catch (ParseException e) {
            Log.e(ClickToCalendar.class.getSimpleName() + " throws " + e.getMessage() + " while parsing beginDate, so we use current date time instead.");
        }

        // All-day events never read endDate, leaving endDate null and endTime 0.
        if (!allDayEvent) {
            endDate = properties.get("endDate");
            try {
                calendar.setTime(DATE_FORMATTER.parse(endDate));
                endTime = calendar.getTimeInMillis();
            } catch (ParseException e) {
                Log.e(ClickToCalendar.class.getSimpleName() + " throws " + e.getMessage() + " while parsing endDate, so we use current date time instead.");
            }
        }
    }

    public String getTitle() {
        return properties.get("title");
    }

    public String getLocation() {
        return properties.get("location");
    }

    public String getDescription() {
        return properties.get("notes");
    }

    public String getEventUrl() {
        return properties.get("url");
    }

    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    public TimeZone getTimeZone() {
		return timeZone;
	}

	public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public long getBeginTime() {
		return beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
    public void perform(AdModel adModel) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
        // With no properties at all, nothing is launched.
        if (properties.isEmpty()) {
            return;
        }
        intent.setType("vnd.android.cursor.item/event");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("beginTime", beginTime);
        intent.putExtra(Events.TITLE, getTitle());
        // The event URL and the notes are joined on two lines to form the description.
        intent.putExtra(Events.DESCRIPTION, getEventUrl() + "\n" + getDescription());
        intent.putExtra(Events.EVENT_LOCATION, getLocation());
        intent.putExtra(Events.ALL_DAY, allDayEvent);
        if (!allDayEvent && endTime != 0) {
        	intent.putExtra("endTime", endTime);
        }
        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(ClickToCalendar.class.getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

}
