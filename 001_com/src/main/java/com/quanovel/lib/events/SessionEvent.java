/*
 * Base for serializable session events. Each captures its type, session id, a timestamp in
 * seconds, its offset from the recorded session start, and a sequence number drawn from a counter
 * shared by all instances. A session-start event resets that counter, so numbering restarts at 0
 * for each session. toMap produces the common fields that subclasses extend. pack and packEvents
 * place one or many of those maps under the events key that SessionsEndpoint forwards.
 */
package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionEvent implements Serializable
{
    private static final long    serialVersionUID   = -4203534711736815044L;

    public static final String   TYPE_SESSION_START = "session_start";
    public static final String   TYPE_CHECKPOINT    = "checkpoint";
    public static final String   TYPE_CRASH         = "crash";
    public static final String   TYPE_SESSION_END   = "session_end";

    /**
     * Static and process-wide; getAndIncrement hands out distinct numbers even when events are
     * created on several threads.
     */
    private static AtomicInteger sSeqNum            = new AtomicInteger(0);
    /**
     * Stays 0 until setSessionStartEventTimeToNow runs, in which case duration equals the absolute
     * timestamp.
     */
    protected static long        sSessionStartEventTimeSeconds;

    protected final int          mSeqNum;
    protected final long         mTimestampSeconds;
    protected final long         mDuration;

    protected final String       mType;
    protected final String       mSessionID;

    /**
     * Holds -1 until setPersistentId is called.
     */
    protected long               mPersistentId      = -1;


    public static void setSessionStartEventTimeToNow()
    {
        sSessionStartEventTimeSeconds = System.currentTimeMillis()/1000;
    }

    public SessionEvent(String type)
    {
        this(System.currentTimeMillis(), type);
    }

    protected SessionEvent(long timeMilliseconds, String type)
    {
        mTimestampSeconds = timeMilliseconds / 1000;
        // Example: a start recorded at 1000 s and an event at 1005900 ms give timestamp 1005 and
        // duration 5; the division truncates.
        mDuration = mTimestampSeconds - sSessionStartEventTimeSeconds;
        mType = type;
        mSessionID = TestFlight.getSessionID();

        // The reset must run before getAndIncrement so that the start event itself gets sequence
        // number 0.
        if (mType.equals(SessionEvent.TYPE_SESSION_START))
        {
            sSeqNum.set(0);
        }
        mSeqNum = sSeqNum.getAndIncrement();
    }

    public Map<String, Object> toMap()
    {
        Map<String, Object> params = new HashMap<>();

        params.put("session_id", mSessionID);
        params.put("type", mType);
        params.put("timestamp", mTimestampSeconds);
        params.put("duration", mDuration);
        params.put("sequence_number", mSeqNum);

        return params;
    }

    public void pack(Map<String, Object> params)
    {
        Object ary[] = new Object[1];
        ary[0] = toMap();
        params.put("events", ary);
    }

    public static void packEvents(SessionEvent[] events, Map<String, Object> params)
    {
        Object ary[] = new Object[events.length];
        for (int i = 0; i < events.length; i++)
        {
            ary[i] = events[i].toMap();
        }
        params.put("events", ary);
    }

    @Override
    public String toString()
    {
        return "SessionEvent [mSeqNum = " + mSeqNum + ",mTimestampSeconds=" + mTimestampSeconds + ", " +
                "mDuration=" + mDuration
                + ", mType=" + mType + ", mSessionID=" + mSessionID + ", mPersistentId=" + mPersistentId
                + "]";
    }


    public String getSessionID()
    {
        return mSessionID;
    }


    public long getPersistentId()
    {
        return mPersistentId;
    }

    public void setPersistentId(long persistentId)
    {
        mPersistentId = persistentId;
    }


    /**
     * Equality and hashing use only mPersistentId, so two events of the same class that have not
     * been given ids (both -1) compare equal.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mPersistentId ^ (mPersistentId >>> 32));
        return result;
    }

    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SessionEvent other = (SessionEvent) obj;
        if (mPersistentId != other.mPersistentId)
        {
            return false;
        }
        return true;
    }
}
