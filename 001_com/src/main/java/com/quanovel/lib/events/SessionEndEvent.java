/*
 * A session-end event that can attach the session's collected log lines, each as a Message/Time
 * map, when log sending is enabled.
 */
package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionEndEvent extends SessionEvent
{
	private static final long serialVersionUID = -619539239381354346L;

	private final List<EventLogLine> mLogs;

	public SessionEndEvent(long timestamp, List<EventLogLine> logs)
	{
		super(timestamp, SessionEvent.TYPE_SESSION_END);
		mLogs = logs;
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> params = super.toMap();

		// The log key is omitted altogether when sending is off or the list is null or empty,
		// rather than sent as an empty array.
		if (TestFlight.sendsLogs() && (mLogs != null) && (mLogs.size() > 0))
		{
			Object ary[] = new Object[mLogs.size()];

			for (int i = 0; i < mLogs.size(); i++)
			{
				EventLogLine logLine = mLogs.get(i);
				Map<String, Object> logLineMapped = new HashMap<String, Object>();
				logLineMapped.put("Message", logLine.mLogLine);
				logLineMapped.put("Time", logLine.mTimestamp);
				ary[i] = logLineMapped;
			}

			params.put("log", ary);
		}

		return params;
	}

	public static class EventLogLine implements Serializable
	{
		private static final long serialVersionUID = -3450217302213749728L;
		public final long mTimestamp;
		public final String mLogLine;

		public EventLogLine(String logLine)
		{
			mLogLine = logLine;
			// Time is captured in whole seconds when the line is created, not when the end event
			// is built.
			mTimestamp = System.currentTimeMillis() / 1000;
		}
	}

}
