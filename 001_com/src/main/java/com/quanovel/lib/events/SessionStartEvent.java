/*
 * A session-start event that also reports whether this is the first session recorded in the app's
 * private SharedPreferences flag.
 */
package com.quanovel.lib.events;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SessionStartEvent extends SessionEvent
{
	public static final String PREF_IS_FIRST_SESSION = "isfirstsession";
	
	private static final String TF_PREFERENCES = "TestFlightSession";

	protected boolean mIsFirstSession;

	private SessionStartEvent(String type)
	{
		super(type);
	}

	public SessionStartEvent(Context context)
	{
		this(SessionEvent.TYPE_SESSION_START);
		
        SharedPreferences p = context.getSharedPreferences(TF_PREFERENCES, Context.MODE_PRIVATE);
        // A missing flag reads as true; it is then flipped to false with a synchronous commit, so
        // only the first construction reports true.
        mIsFirstSession = p.getBoolean(PREF_IS_FIRST_SESSION, true);		

        if (mIsFirstSession)
        		p.edit().putBoolean(PREF_IS_FIRST_SESSION, false).commit();
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> params = super.toMap();

		params.put("first_session", mIsFirstSession);

		return params;
	}

}
