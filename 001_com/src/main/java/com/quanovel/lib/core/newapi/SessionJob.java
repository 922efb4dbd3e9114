/*
 * addEvent writes each event to the SqliteObjectPersistor straight away, whatever the connection.
 * run does work only after flushEvents and while mConnected is true. It copies a batch from the
 * start of the store, packs it into request parameters and posts it; after a decoded reply it
 * removes those events and reports them with the reply to the listener. Only a run that finds the
 * store empty clears the flush flag, so a single flush drains the store one batch per run.
 */
package com.quanovel.lib.core.newapi;

import android.app.Application;

import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.SqliteObjectPersistor;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.endpoints.SessionsEndpoint;
import com.quanovel.lib.events.SessionEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores session events at once (table tf_events) and, once a flush is asked for and while
 * connected, posts them to the sessions endpoint; sent events leave the store, failed ones stay
 * for the next run.
 */
public class SessionJob implements Job, ConnectionStateWatcher.IConnectionListener
{
    public interface INetworkJobListener
    {
        void onSessionsRequestFinished(SessionJob job, SessionEvent[] requestEvents, Map<String, Object> response);
    }

    private final INetworkJobListener                  mListener;
    private final SessionsEndpoint                     mEndpoint;
    private final SqliteObjectPersistor<SessionEvent> mPersistor;
    private volatile boolean                           mFlushRequested;
    private volatile boolean                           mConnected;

    public SessionJob(Application app, INetworkJobListener listener, String host)
    {
        mListener = listener;
        mEndpoint = new SessionsEndpoint(host);
        try
        {
            mPersistor = new SqliteObjectPersistor<SessionEvent>(app, "events");
        }
        catch (IOException e)
        {
            // A store that cannot be opened makes construction fail, so no job exists without its
            // storage.
            throw new IllegalStateException(e);
        }
    }

    public void connectionStateChanged(boolean isConnected)
    {
        mConnected = isConnected;
    }

    public void addEvent(SessionEvent event)
    {
        mPersistor.writeObject(event);
    }

    /**
     * The stored events, those of an earlier process too, go out on the next runs.
     */
    public void flushEvents()
    {
        mFlushRequested = true;
    }

    public void clearAllEvents()
    {
        mPersistor.clear();
    }

    public void run()
    {
        if (!mFlushRequested || !mConnected)
        {
            return;
        }
        SessionEvent[] events;
        synchronized (mPersistor)
        {
            // A batch holds at most MAX_IN_MEMORY_ITEMS events, read from index 0 upward.
            events = new SessionEvent[Math.min(mPersistor.getObjectCount(), SqliteObjectPersistor.MAX_IN_MEMORY_ITEMS)];
            for (int i = 0; i < events.length; i++)
            {
                events[i] = mPersistor.getObject(i);
            }
        }
        // An empty store ends the flush; an event added later needs another flushEvents call
        // before it is sent.
        if (events.length == 0)
        {
            mFlushRequested = false;
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        SessionEvent.packEvents(events, params);
        try
        {
            Map<String, Object> response = mEndpoint.parseResponse(mEndpoint.generateRequest(params).execute());
            // Events are removed only after the reply has been decoded, so a failed post leaves
            // the same batch at the front of the store, to be sent again on the next run.
            mPersistor.removeObjects(events);
            mListener.onSessionsRequestFinished(this, events, response);
        }
        catch (IOException e)
        {
            Logger.w("Sessions request failed, the events stay stored.", e);
        }
        catch (DecoderFormatException e)
        {
            Logger.w("Sessions response could not be decoded, the events stay stored.", e);
        }
    }
}
